// Stand-in for the host platform's list control of a list form: the row focused in it.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
	public ListSelectedRow getCurrentSelectedRowInfo() {
		return ((ListView) view).getCurrentSelectedRowInfo();
	}
}
