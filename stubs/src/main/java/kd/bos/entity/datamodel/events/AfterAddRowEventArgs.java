// Stand-in for the host platform's event after rows were added to an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;
import kd.bos.mvc.base.BaseModel;

public class AfterAddRowEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final String entryKey;
	private final int insertRow;

	public AfterAddRowEventArgs(Object source, String entryKey, int insertRow) {
		super(source);
		this.entryKey = entryKey;
		this.insertRow = insertRow;
	}

	public String getEntryKey() {
		return entryKey;
	}

	/** The entry the rows were added to. */
	public EntryProp getEntryProp() {
		return ((BaseModel) getSource()).getType().getEntry(entryKey);
	}

	public int getInsertRow() {
		return insertRow;
	}
}
