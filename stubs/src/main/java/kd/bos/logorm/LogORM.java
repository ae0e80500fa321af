// Stand-in for the host platform's log store: the log entities live in the same store as the rest.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public class LogORM {
	public static LogORM create() {
		return new LogORM();
	}

	/** Flat rows as QueryServiceHelper.query gives them, at most top of them after skipping start. */
	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
		return Store.query(entityName, selectFields, filters, top, start);
	}

	public int count(String entityName, QFilter[] filters) {
		return Store.find(Store.type(entityName), filters).size();
	}

	/** Writes back the values of flat rows (from query, with their id) into the stored rows. */
	public void update(List<DynamicObject> rows) {
		for (DynamicObject row : rows) {
			DynamicObject stored = Store.loadOne(Store.type(row.getDynamicObjectType().getName()), row.getPkValue());
			if (stored == null) {
				continue;
			}
			for (String name : row.getValues().keySet()) {
				if (!name.contains(".") && !"id".equals(name) && stored.getDynamicObjectType().getProperty(name) != null) {
					stored.set(name, row.get(name));
				}
			}
			Store.save(stored);
		}
	}
}
