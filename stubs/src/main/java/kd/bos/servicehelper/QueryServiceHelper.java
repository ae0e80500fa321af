// Stand-in for the host platform's query service: flat rows from the store, keyed by the selected names.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return Store.query(entityName, selectFields, filters, Integer.MAX_VALUE, 0);
	}

	/** The first row, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, 1, 0);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !Store.find(Store.type(entityName), filters).isEmpty();
	}

	public static boolean exists(String entityName, Object pk) {
		return Store.loadOne(Store.type(entityName), pk) != null;
	}
}
