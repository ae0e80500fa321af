// Stand-in for the host platform's event before a reference field's lookup list opens.
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final IDataEntityProperty property;
	private final ListShowParameter formShowParameter;
	private boolean cancel;

	public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter formShowParameter) {
		super(source);
		this.property = property;
		this.formShowParameter = formShowParameter;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	public FormShowParameter getFormShowParameter() {
		return formShowParameter;
	}

	/** The lookup list's own filters: the same live list as its list filter parameter's. */
	public List<QFilter> getCustomQFilters() {
		return formShowParameter.getListFilterParameter().getQFilters();
	}

	public void addCustomQFilter(QFilter filter) {
		getCustomQFilters().add(filter);
	}

	public boolean isCancel() {
		return cancel;
	}
}
