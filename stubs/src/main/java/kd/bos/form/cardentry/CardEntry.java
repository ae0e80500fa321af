// Stand-in for the host platform's card entry control: an entry shown as cards.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;

public class CardEntry extends EntryGrid {
	/** The code selects a card: once the current event is over, as when the user clicks it, the row listeners are told. */
	public void selectCard(int row) {
		if (view instanceof FormView) {
			((FormView) view).later(() -> entryRowClick(row));
		} else {
			entryRowClick(row);
		}
	}
}
