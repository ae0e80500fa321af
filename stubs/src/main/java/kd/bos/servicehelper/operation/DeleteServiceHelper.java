// Stand-in for the host platform's delete service: deletes stored rows with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
	/** Deletes the rows that pass the filters; returns how many. */
	public static int delete(String entityName, QFilter[] filters) {
		return Store.delete(entityName, filters);
	}
}
