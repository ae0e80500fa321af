// Stand-in for the host platform's selection state of a grid.
package kd.bos.form.control;

public class EntryState {
	private final int[] selectedRows;

	public EntryState(int[] selectedRows) {
		this.selectedRows = selectedRows;
	}

	public int[] getSelectedRows() {
		return selectedRows;
	}
}
