// Stand-in for the host platform's change of one field's value on one row.
package kd.bos.entity.datamodel.events;

public class ChangeData {
	private final Object newValue;

	public ChangeData(Object newValue) {
		this.newValue = newValue;
	}

	public Object getNewValue() {
		return newValue;
	}
}
