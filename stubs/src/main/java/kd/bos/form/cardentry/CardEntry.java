// Stand-in for the host platform's card entry control: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
	public void selectCard(int row) {
		selectRows(row);
	}
}
