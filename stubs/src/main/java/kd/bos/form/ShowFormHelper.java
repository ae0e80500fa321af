// Stand-in for the host platform's helper that builds the show parameter of a lookup list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	public static ListShowParameter createShowListForm(String formId, boolean multi) {
		return createShowListForm(formId, multi, 0);
	}

	/** A lookup list of the form's rows, opened as a dialog; it returns the rows ticked in it. */
	public static ListShowParameter createShowListForm(String formId, boolean multi, int f7Style) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId(formId);
		p.setBillFormId(formId);
		p.setLookUp(true);
		p.setMultiSelect(multi);
		p.getOpenStyle().setShowType(ShowType.Modal);
		return p;
	}
}
