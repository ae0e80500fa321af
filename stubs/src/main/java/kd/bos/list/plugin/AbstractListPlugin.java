// Stand-in for the host platform's list plugin base: the rows ticked and the list's own hooks.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin {
	public ListSelectedRowCollection getSelectedRows() {
		return ((ListView) getView()).getSelectedRows();
	}

	public void filterContainerInit(FilterContainerInitArgs args) {
	}

	public void setFilter(SetFilterEvent e) {
	}

	public void beforeShowBill(BeforeShowBillFormEvent e) {
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
	}
}
