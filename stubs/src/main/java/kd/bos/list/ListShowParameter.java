// Stand-in for the host platform's show parameter of a list: its bill form, filters and, for a lookup, the selection mode.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
	private String billFormId;
	private boolean lookUp;
	private boolean multiSelect;
	private final ListFilterParameter listFilterParameter = new ListFilterParameter();
	private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
	private String f7Field;
	private int f7Row;

	public String getBillFormId() {
		return billFormId;
	}

	/** The list's form: the one set, else the list of its bill form. */
	@Override
	public String getFormId() {
		return super.getFormId() != null ? super.getFormId() : billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	/** Whether the list was opened to pick rows, which it returns on close. */
	public boolean isLookUp() {
		return lookUp;
	}

	public void setLookUp(boolean lookUp) {
		this.lookUp = lookUp;
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/** The field (and entry row) of the opener that the rows picked in this lookup are set to. */
	public void setF7Target(String field, int row) {
		f7Field = field;
		f7Row = row;
	}

	public String getF7Field() {
		return f7Field;
	}

	public int getF7Row() {
		return f7Row;
	}

	public ListFilterParameter getListFilterParameter() {
		return listFilterParameter;
	}

	public ListFilterParameter getTreeFilterParameter() {
		return treeFilterParameter;
	}
}
