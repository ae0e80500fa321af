// Stand-in for the host platform's event letting list plugins fill the list's fast filter columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<FilterColumn> fastFilterColumns;

	public FilterContainerInitArgs(Object source, List<FilterColumn> fastFilterColumns) {
		super(source);
		this.fastFilterColumns = fastFilterColumns;
	}

	public List<FilterColumn> getFastFilterColumns() {
		return fastFilterColumns;
	}
}
