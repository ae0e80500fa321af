// Stand-in for the integration platform's DynamicObject helper: rows to plain maps.
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectUtil {
	private DynamicObjectUtil() {
	}

	/** One map per row, property name to value, in the rows' order. */
	public static List<Map<String, Object>> objectCollection2List(DynamicObjectCollection rows) {
		List<Map<String, Object>> list = new ArrayList<>(rows.size());
		for (DynamicObject row : rows) {
			list.add(object2Map(row));
		}
		return list;
	}

	/** Property name to value, in the type's property order. */
	public static Map<String, Object> object2Map(DynamicObject row) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			map.put(p.getName(), row.get(p.getName()));
		}
		return map;
	}
}
