// Stand-in for the host platform's event before rows of an entry are deleted: cancelling it keeps them.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeDeleteRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String entryKey;
	private final int[] rowIndexs;
	private boolean cancel;

	public BeforeDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
		super(source);
		this.entryKey = entryKey;
		this.rowIndexs = rowIndexs;
	}

	public String getEntryKey() {
		return entryKey;
	}

	public int[] getRowIndexs() {
		return rowIndexs;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
