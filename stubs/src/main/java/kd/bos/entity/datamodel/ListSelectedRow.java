// Stand-in for the host platform's row picked in a list.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;
	private final String number;

	public ListSelectedRow(Object primaryKeyValue, String number) {
		this.primaryKeyValue = primaryKeyValue;
		this.number = number;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public String getNumber() {
		return number;
	}

	@Override
	public String toString() {
		return number == null ? String.valueOf(primaryKeyValue) : number;
	}
}
