// Stand-in for the host platform's data set exporter: the SQL that writes a stored row again, its
// entries and multi-reference rows included, one script a row.
package kd.bos.openapi.form.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class ApiDataSetOperater {
	private final String entityId;

	public ApiDataSetOperater(String entityId) {
		this.entityId = entityId;
	}

	/** For each stored id: "sql" (delete then insert statements) and "number" of the row. */
	public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids) {
		MainEntityType type = Store.type(entityId);
		String table = "t_" + type.getEntityName();
		List<Map<String, Object>> scripts = new ArrayList<>();
		for (String id : ids) {
			DynamicObject row = Store.loadOne(type, id);
			if (row == null) {
				continue;
			}
			Long fid = Store.toId(id);
			StringBuilder sql = new StringBuilder();
			script(sql, table, "fid = ?", fid);
			for (IDataEntityProperty p : type.getProperties()) {
				if (p instanceof MulBasedataProp) {
					script(sql, table + "_" + p.getName(), "fid = ?", fid);
				} else if (p instanceof EntryProp) {
					String entryTable = table + "_" + p.getName();
					for (IDataEntityProperty ep : ((EntryProp) p).getItemType().getProperties()) {
						if (ep instanceof MulBasedataProp) {
							script(sql, table + "_" + ep.getName(), "fid IN (SELECT fentryid FROM " + entryTable + " WHERE fid = ?)", fid);
						}
					}
					script(sql, entryTable, "fid = ?", fid);
				}
			}
			Map<String, Object> item = new HashMap<>();
			item.put("sql", sql.toString());
			item.put("number", row.getDynamicObjectType().getProperty("number") != null ? row.getString("number") : id);
			scripts.add(item);
		}
		return scripts;
	}

	private static void script(StringBuilder sql, String table, String where, Long fid) {
		sql.append("DELETE FROM ").append(table).append(" WHERE ").append(where.replace("?", String.valueOf(fid))).append(";\n");
		Store.query("SELECT * FROM " + table + " WHERE " + where, new Object[] { fid }, rs -> {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				List<String> columns = new ArrayList<>();
				List<String> values = new ArrayList<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					columns.add(meta.getColumnLabel(i).toLowerCase());
					values.add(literal(rs, i));
				}
				sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", columns)).append(") VALUES (")
						.append(String.join(", ", values)).append(");\n");
			}
			return null;
		});
	}

	private static String literal(ResultSet rs, int column) throws java.sql.SQLException {
		Object v = rs.getObject(column);
		if (v == null) {
			return "NULL";
		}
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString().toUpperCase();
		}
		if (v instanceof Timestamp) {
			return "TIMESTAMP '" + v + "'";
		}
		return "'" + v.toString().replace("'", "''") + "'";
	}
}
