// Stand-in for the host platform's filter parameter of a list or its tree: the filters its rows must pass.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
	private final List<QFilter> qFilters = new ArrayList<>();

	/** The live list of filters. */
	public List<QFilter> getQFilters() {
		return qFilters;
	}

	public void setFilter(QFilter filter) {
		qFilters.add(filter);
	}
}
