// Stand-in for the host platform's grid control: the rows ticked in it.
package kd.bos.form.control;

import java.util.Arrays;

public class AbstractGrid extends Control {
	protected int[] selectRows = new int[0];

	public EntryState getEntryState() {
		return new EntryState(selectRows.clone());
	}

	public int[] getSelectRows() {
		return selectRows.clone();
	}

	@Override
	public String describe() {
		return selectRows.length == 0 ? null : "selected " + Arrays.toString(selectRows);
	}
}
