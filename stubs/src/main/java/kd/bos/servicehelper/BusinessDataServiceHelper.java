// Stand-in for the host platform's business data service: full objects from the store, typed by their
// form, with entries and references loaded. "FromCache" reads the store too.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	/** An unsaved object of the form, its fields at their defaults and its entries empty. */
	public static DynamicObject newDynamicObject(String entityName) {
		Store.start();
		return new DynamicObject(Store.type(entityName));
	}

	/** The stored object, or null when there is none. */
	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.loadOne(Store.type(entityName), pk);
	}

	/** The first stored object that passes the filters, or null. */
	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		List<DynamicObject> rows = Store.find(Store.type(entityName), filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		return loadSingle(entityName, filters);
	}

	/** The stored objects of those pks, in their order; missing ones are left out. */
	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<Long> ids = new ArrayList<>();
		for (Object pk : pks) {
			Long id = Store.toId(pk);
			if (id != null) {
				ids.add(id);
			}
		}
		Map<Long, DynamicObject> byId = new HashMap<>();
		for (DynamicObject obj : Store.load((MainEntityType) type, ids, new HashMap<>())) {
			byId.put(Store.toId(obj.getPkValue()), obj);
		}
		List<DynamicObject> rows = new ArrayList<>();
		for (Long id : ids) {
			if (byId.containsKey(id)) {
				rows.add(byId.get(id));
			}
		}
		return rows.toArray(new DynamicObject[0]);
	}

	/** The stored objects that pass the filters, whole (the select list does not narrow them). */
	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		return Store.find(Store.type(entityName), filters).toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		return byPk(load(pks, Store.type(entityName)));
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
		return byPk(load(entityName, null, filters));
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] rows) {
		Map<Object, DynamicObject> map = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			map.put(row.getPkValue(), row);
		}
		return map;
	}
}
