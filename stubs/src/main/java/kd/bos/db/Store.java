// Stand-in for the host platform's data store: an H2 database (JDBC URL from the system property kem.db.url,
// in memory by default). A form's rows go in t_<entity> (fid and one f<field> column a field, a reference
// column holding the referenced id), its entries' rows in t_<entity>_<entry> (fentryid, fid, fseq, fields)
// and each multi-reference field's rows in t_<entity>_<field> (fpkid, fid, fseq, fbasedataid). Tables are
// made from the metadata when first used; a save stamps the modifydate fields. Preset rows, data/<entity>.json
// on the classpath (a list of rows, field -> value; entries as lists of rows; references by id or number), load
// when the store starts.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class Store {
	private static Connection connection;
	/** Form ids whose tables and columns exist. */
	private static final Set<String> READY = new HashSet<>();
	/** The ids of the forms on the classpath. */
	private static Set<String> forms;

	/** Opens the database and loads the presets, once. */
	public static synchronized Connection start() {
		if (connection == null) {
			try {
				connection = DriverManager.getConnection(System.getProperty("kem.db.url", "jdbc:h2:mem:kem;DB_CLOSE_DELAY=-1"), "sa", "");
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			DynamicObject.referenceLoader = Store::loadReference;
			loadPresets();
		}
		return connection;
	}

	/** Drops every table and row, then loads the presets again. */
	public static synchronized void reset() {
		start();
		update("DROP ALL OBJECTS", new Object[0]);
		READY.clear();
		loadPresets();
	}

	public static MainEntityType type(String formId) {
		return EntityMetadataCache.getDataEntityType(formId);
	}

	private static String table(MainEntityType t) {
		if (t.getEntityName() == null) {
			throw new IllegalArgumentException("form " + t.getName() + " stores no rows");
		}
		return "t_" + t.getEntityName();
	}

	// ---- tables

	private static synchronized void ensure(MainEntityType t) {
		if (READY.contains(t.getName())) {
			return;
		}
		String table = table(t);
		update("CREATE TABLE IF NOT EXISTS " + table + " (fid BIGINT PRIMARY KEY)", new Object[0]);
		ensureColumns(table, t, table);
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof EntryProp) {
				String entryTable = table + "_" + p.getName();
				update("CREATE TABLE IF NOT EXISTS " + entryTable + " (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT)", new Object[0]);
				ensureColumns(entryTable, ((EntryProp) p).getItemType(), table);
			}
		}
		READY.add(t.getName());
	}

	private static void ensureColumns(String table, DynamicObjectType type, String mainTable) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof MulBasedataProp) {
				update("CREATE TABLE IF NOT EXISTS " + mainTable + "_" + p.getName()
						+ " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, fbasedataid BIGINT)", new Object[0]);
			} else if (isColumn(p)) {
				update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS f" + p.getName() + " " + columnType(p), new Object[0]);
			}
		}
	}

	private static boolean isColumn(IDataEntityProperty p) {
		return !"id".equals(p.getName()) && !(p instanceof EntryProp) && !(p instanceof MulBasedataProp)
				&& !(p instanceof FieldProp && !((FieldProp) p).isStored());
	}

	private static String columnType(IDataEntityProperty p) {
		if (p instanceof BooleanProp) {
			return "BOOLEAN";
		} else if (p instanceof IntegerProp) {
			return "INT";
		} else if (p instanceof LongProp || p instanceof BasedataProp) {
			return "BIGINT";
		} else if (p instanceof DecimalProp) {
			return "DECIMAL(38,10)";
		} else if (p instanceof DateProp) {
			return "TIMESTAMP";
		}
		return "VARCHAR";
	}

	/** Makes the tables that raw SQL names (t_<entity>, t_<entity>_<entry>) from the forms stored there. */
	private static void ensureTablesOf(String sql) {
		Matcher m = Pattern.compile("\\bt_([A-Za-z0-9_]+)").matcher(sql);
		while (m.find()) {
			String name = m.group(1).toLowerCase();
			if (forms == null) {
				forms = resources("forms").keySet();
			}
			for (String formId : forms) {
				String entity = type(formId).getEntityName();
				if (entity != null && (name.equals(entity.toLowerCase()) || name.startsWith(entity.toLowerCase() + "_"))) {
					ensure(type(formId));
				}
			}
		}
	}

	// ---- writing

	/** Writes the object (upsert by id) with its entries; a 0 or null id, its entry rows' too, get new ids. */
	public static synchronized DynamicObject save(DynamicObject obj) {
		start();
		MainEntityType t = (MainEntityType) obj.getDynamicObjectType();
		ensure(t);
		String table = table(t);
		Long id = assignId(obj);
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof ModifyDateProp) {
				obj.set(p.getName(), new Date());
			}
		}
		deleteChildren(t, id);
		writeRow(table, table, "fid", id, null, obj);
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof EntryProp) {
				int seq = 0;
				for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
					Long entryId = assignId(row);
					if (row.getDynamicObjectType().getProperty("seq") != null) {
						row.set("seq", ++seq);
					}
					writeRow(table, table + "_" + p.getName(), "fentryid", entryId, id, row);
				}
			}
		}
		return obj;
	}

	private static Long assignId(DynamicObject obj) {
		Long id = toId(obj.getPkValue());
		if (id == null || id == 0) {
			id = ID.genLongId();
			obj.set("id", id);
		}
		return id;
	}

	private static void writeRow(String mainTable, String table, String pkColumn, Long id, Long parentId, DynamicObject row) {
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		columns.add(pkColumn);
		values.add(id);
		if (parentId != null) {
			columns.add("fid");
			values.add(parentId);
		}
		for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
			if (p instanceof MulBasedataProp) {
				int seq = 0;
				for (DynamicObject item : row.getDynamicObjectCollection(p.getName())) {
					update("INSERT INTO " + mainTable + "_" + p.getName() + " (fpkid, fid, fseq, fbasedataid) VALUES (?, ?, ?, ?)",
							new Object[] { assignId(item), id, ++seq, toId(item.get("fbasedataid")) });
				}
			} else if (isColumn(p)) {
				columns.add("f" + p.getName());
				values.add(column(p, row.get(p.getName())));
			}
		}
		update("MERGE INTO " + table + " (" + String.join(", ", columns) + ") KEY(" + pkColumn + ") VALUES ("
				+ "?, ".repeat(columns.size() - 1) + "?)", values.toArray());
	}

	private static Object column(IDataEntityProperty p, Object v) {
		if (p instanceof BasedataProp || v instanceof DynamicObject) {
			return toId(v);
		}
		if (v instanceof LocaleString) {
			return ((LocaleString) v).getLocaleValue();
		}
		if (p instanceof FieldProp) {
			v = ((FieldProp) p).toStored(v);
		}
		if (v instanceof Date) {
			return new Timestamp(((Date) v).getTime());
		}
		return v == null || v instanceof String || v instanceof Number || v instanceof Boolean ? v : v.toString();
	}

	private static void deleteChildren(MainEntityType t, Long id) {
		String table = table(t);
		for (IDataEntityProperty p : t.getProperties()) {
			if (p instanceof MulBasedataProp) {
				update("DELETE FROM " + table + "_" + p.getName() + " WHERE fid = ?", new Object[] { id });
			} else if (p instanceof EntryProp) {
				String entryTable = table + "_" + p.getName();
				for (IDataEntityProperty ep : ((EntryProp) p).getItemType().getProperties()) {
					if (ep instanceof MulBasedataProp) {
						update("DELETE FROM " + table + "_" + ep.getName() + " WHERE fid IN (SELECT fentryid FROM " + entryTable
								+ " WHERE fid = ?)", new Object[] { id });
					}
				}
				update("DELETE FROM " + entryTable + " WHERE fid = ?", new Object[] { id });
			}
		}
	}

	/** Deletes the row of that id with its entries. */
	public static synchronized void delete(MainEntityType t, Object pk) {
		start();
		ensure(t);
		Long id = toId(pk);
		deleteChildren(t, id);
		update("DELETE FROM " + table(t) + " WHERE fid = ?", new Object[] { id });
	}

	/** Deletes the rows that pass the filters; returns how many. */
	public static synchronized int delete(String formId, QFilter[] filters) {
		MainEntityType t = type(formId);
		List<DynamicObject> rows = find(t, filters);
		for (DynamicObject row : rows) {
			delete(t, row.getPkValue());
		}
		return rows.size();
	}

	// ---- reading

	/** The row of that id, typed by the form, with its entries and references; null when missing. */
	public static synchronized DynamicObject loadOne(MainEntityType t, Object pk) {
		Long id = toId(pk);
		if (id == null) {
			return null;
		}
		List<DynamicObject> rows = load(t, List.of(id), new HashMap<>());
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The rows of those ids (all rows when ids is null), in id order. */
	public static synchronized List<DynamicObject> load(MainEntityType t, Collection<Long> ids, Map<String, DynamicObject> loaded) {
		start();
		ensure(t);
		String table = table(t);
		String sql = "SELECT * FROM " + table;
		if (ids != null) {
			if (ids.isEmpty()) {
				return new ArrayList<>();
			}
			sql += " WHERE fid IN (" + "?, ".repeat(ids.size() - 1) + "?)";
		}
		List<Map<String, Object>> records = select(sql + " ORDER BY fid", ids == null ? new Object[0] : ids.toArray());
		List<DynamicObject> rows = new ArrayList<>();
		for (Map<String, Object> record : records) {
			String key = t.getName() + ":" + record.get("fid");
			DynamicObject obj = loaded.get(key);
			if (obj == null) {
				obj = new DynamicObject(t);
				loaded.put(key, obj);
				fill(obj, record, "fid", table, loaded);
				for (IDataEntityProperty p : t.getProperties()) {
					if (p instanceof EntryProp) {
						DynamicObjectCollection entry = obj.getDynamicObjectCollection(p.getName());
						entry.clear();
						for (Map<String, Object> entryRecord : select("SELECT * FROM " + table + "_" + p.getName()
								+ " WHERE fid = ? ORDER BY fseq, fentryid", new Object[] { record.get("fid") })) {
							fill(entry.addNew(), entryRecord, "fentryid", table, loaded);
						}
					}
				}
			}
			rows.add(obj);
		}
		return rows;
	}

	private static void fill(DynamicObject obj, Map<String, Object> record, String pkColumn, String mainTable,
			Map<String, DynamicObject> loaded) {
		obj.set("id", record.get(pkColumn));
		for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
			Object v = record.get(("f" + p.getName()).toLowerCase());
			if (p instanceof MulBasedataProp) {
				DynamicObjectCollection items = obj.getDynamicObjectCollection(p.getName());
				items.clear();
				for (Map<String, Object> item : select("SELECT * FROM " + mainTable + "_" + p.getName() + " WHERE fid = ? ORDER BY fseq",
						new Object[] { record.get(pkColumn) })) {
					DynamicObject row = items.addNew();
					row.set("id", item.get("fpkid"));
					row.set("fbasedataid", reference(((MulBasedataProp) p).getBaseEntityId(), item.get("fbasedataid"), loaded));
				}
			} else if (p instanceof BasedataProp) {
				obj.set(p.getName(), reference(((BasedataProp) p).getBaseEntityId(), v, loaded));
			} else if (isColumn(p) && !(v == null && p instanceof BooleanProp)) {
				obj.set(p.getName(), v);
			}
		}
	}

	private static DynamicObject reference(String entity, Object id, Map<String, DynamicObject> loaded) {
		Long key = toId(id);
		if (key == null || key == 0) {
			return null;
		}
		if (!EntityMetadataCache.exists(entity)) {
			return bare(entity, key);
		}
		DynamicObject cached = loaded.get(entity + ":" + key);
		if (cached != null) {
			return cached;
		}
		MainEntityType t = type(entity);
		if (t.getEntityName() == null) {
			return null;
		}
		List<DynamicObject> rows = load(t, List.of(key), loaded);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** An object of an entity this stand-in has no metadata for, holding only its id. */
	private static DynamicObject bare(String entity, Long id) {
		DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
		obj.set("id", id);
		return obj;
	}

	/** DynamicObject.referenceLoader: the referenced row by id, else by number; null when none. */
	public static synchronized DynamicObject loadReference(String entity, Object key) {
		if (key instanceof DynamicObject) {
			return (DynamicObject) key;
		}
		Long id = toId(key);
		if (!EntityMetadataCache.exists(entity)) {
			return id == null ? null : bare(entity, id);
		}
		MainEntityType t = type(entity);
		if (t.getEntityName() == null) {
			return null;
		}
		DynamicObject obj = id == null ? null : loadOne(t, id);
		if (obj == null && t.getProperty("number") != null) {
			ensure(t);
			List<Map<String, Object>> found = select("SELECT fid FROM " + table(t) + " WHERE fnumber = ? ORDER BY fid",
					new Object[] { key.toString() });
			obj = found.isEmpty() ? null : loadOne(t, found.get(0).get("fid"));
		}
		return obj;
	}

	/** The rows of the form that pass the filters, full objects. */
	public static synchronized List<DynamicObject> find(MainEntityType t, QFilter[] filters) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject obj : load(t, null, new HashMap<>())) {
			if (QFilter.testAll(filters, obj, Map.of())) {
				rows.add(obj);
			}
		}
		return rows;
	}

	/**
	 * Flat rows keyed by the selected names ("a,b.c,entry.d"): a reference gives its id; naming an entry's
	 * field gives a row for each entry row.
	 */
	public static synchronized DynamicObjectCollection query(String formId, String selectFields, QFilter[] filters, int top, int start) {
		MainEntityType t = type(formId);
		List<String> fields = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			if (!field.trim().isEmpty()) {
				fields.add(field.trim());
			}
		}
		Set<String> collections = new LinkedHashSet<>();
		List<String> paths = new ArrayList<>(fields);
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					paths.addAll(filter.getProperties());
				}
			}
		}
		for (String path : paths) {
			String first = path.split("\\.")[0];
			IDataEntityProperty p = t.getProperty(first);
			if (path.contains(".") && (p instanceof EntryProp || p instanceof MulBasedataProp)) {
				collections.add(first);
			}
		}
		DynamicObjectType rowType = new DynamicObjectType(formId);
		DynamicObjectCollection result = new DynamicObjectCollection(rowType);
		int skipped = 0;
		for (DynamicObject obj : load(t, null, new HashMap<>())) {
			for (Map<String, DynamicObject> entryRows : combinations(obj, collections)) {
				if (!QFilter.testAll(filters, obj, entryRows)) {
					continue;
				}
				if (skipped++ < start) {
					continue;
				}
				if (result.size() >= top) {
					return result;
				}
				DynamicObject row = new DynamicObject(rowType);
				for (String field : fields) {
					List<Object> values = QFilter.resolve(obj, field, entryRows);
					Object v = values.isEmpty() ? null : values.get(0);
					row.set(field, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
				}
				result.add(row);
			}
		}
		return result;
	}

	private static List<Map<String, DynamicObject>> combinations(DynamicObject obj, Set<String> collections) {
		List<Map<String, DynamicObject>> all = new ArrayList<>();
		all.add(new HashMap<>());
		for (String name : collections) {
			List<Map<String, DynamicObject>> next = new ArrayList<>();
			DynamicObjectCollection rows = obj.getDynamicObjectCollection(name);
			for (Map<String, DynamicObject> chosen : all) {
				for (DynamicObject row : rows.isEmpty() ? java.util.Collections.singletonList((DynamicObject) null) : rows) {
					Map<String, DynamicObject> copy = new HashMap<>(chosen);
					copy.put(name, row);
					next.add(copy);
				}
			}
			all = next;
		}
		return all;
	}

	// ---- SQL

	/** Runs a query with parameters on the store's tables and hands its result set to the handler. */
	public static synchronized <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
		start();
		ensureTablesOf(sql);
		return run(sql, params, handler);
	}

	private static <T> T run(String sql, Object[] params, ResultSetHandler<T> handler) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return handler.handle(rs);
		} catch (Exception e) {
			throw new IllegalStateException(sql + ": " + e.getMessage(), e);
		}
	}

	private static int update(String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(sql + ": " + e.getMessage(), e);
		}
	}

	private static List<Map<String, Object>> select(String sql, Object[] params) {
		return run(sql, params, rs -> {
			List<Map<String, Object>> records = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> record = new HashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					record.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				records.add(record);
			}
			return records;
		});
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			Object v = params[i];
			if (v instanceof DynamicObject) {
				v = ((DynamicObject) v).getPkValue();
			} else if (v instanceof Date && !(v instanceof Timestamp)) {
				v = new Timestamp(((Date) v).getTime());
			}
			ps.setObject(i + 1, v);
		}
		return ps;
	}

	/** A primary key as a long: from a number, a numeric string or an object's pk; null otherwise. */
	public static Long toId(Object pk) {
		if (pk instanceof DynamicObject) {
			pk = ((DynamicObject) pk).getPkValue();
		}
		if (pk instanceof Number) {
			return ((Number) pk).longValue();
		}
		if (pk != null && pk.toString().trim().matches("-?\\d{1,19}")) {
			return Long.parseLong(pk.toString().trim());
		}
		return null;
	}

	// ---- presets

	private static void loadPresets() {
		List<Object[]> pending = new ArrayList<>();
		for (Map.Entry<String, URL> file : resources("data").entrySet()) {
			String entity = file.getKey();
			if (!EntityMetadataCache.exists(entity)) {
				System.err.println("preset data/" + entity + ".json skipped: no form " + entity);
				continue;
			}
			JSONArray rows;
			try (InputStream in = file.getValue().openStream()) {
				rows = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			for (Object row : rows) {
				DynamicObject obj = new DynamicObject(type(entity));
				fillPreset(obj, (JSONObject) row, obj, pending);
				save(obj);
			}
		}
		Set<DynamicObject> heads = new LinkedHashSet<>();
		for (Object[] p : pending) {
			((DynamicObject) p[1]).set((String) p[2], p[3]);
			heads.add((DynamicObject) p[0]);
		}
		for (DynamicObject head : heads) {
			save(head);
		}
	}

	@SuppressWarnings("unchecked")
	private static void fillPreset(DynamicObject obj, JSONObject row, DynamicObject head, List<Object[]> pending) {
		for (String key : row.keySet()) {
			Object v = row.get(key);
			IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
			if (p instanceof EntryProp) {
				for (Object item : (JSONArray) v) {
					fillPreset(obj.getDynamicObjectCollection(key).addNew(), (JSONObject) item, head, pending);
				}
			} else if (p instanceof MulBasedataProp) {
				for (Object item : (JSONArray) v) {
					presetReference(obj.getDynamicObjectCollection(key).addNew(), "fbasedataid", item, head, pending);
				}
			} else if (p instanceof BasedataProp) {
				presetReference(obj, key, v, head, pending);
			} else {
				obj.set(key, v instanceof Map ? LocaleString.fromMap((Map<String, String>) v) : v);
			}
		}
	}

	/** Sets a reference; one whose row is not stored yet is set again once every preset is in. */
	private static void presetReference(DynamicObject obj, String key, Object v, DynamicObject head, List<Object[]> pending) {
		obj.set(key, v);
		if (v != null && !"".equals(v) && obj.get(key) == null) {
			pending.add(new Object[] { head, obj, key, v });
		}
	}

	/** The .json files directly in that classpath folder, by name without ".json", every classpath root included. */
	private static Map<String, URL> resources(String folder) {
		Map<String, URL> files = new TreeMap<>();
		try {
			Enumeration<URL> roots = Store.class.getClassLoader().getResources(folder);
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				if ("file".equals(root.getProtocol())) {
					try (Stream<Path> list = Files.list(Path.of(root.toURI()))) {
						for (Path file : (Iterable<Path>) list::iterator) {
							String name = file.getFileName().toString();
							if (name.endsWith(".json")) {
								files.putIfAbsent(name.substring(0, name.length() - 5), file.toUri().toURL());
							}
						}
					}
				} else if ("jar".equals(root.getProtocol())) {
					JarURLConnection c = (JarURLConnection) root.openConnection();
					JarFile jar = c.getJarFile();
					for (JarEntry entry : (Iterable<JarEntry>) jar.stream()::iterator) {
						String name = entry.getName();
						if (name.startsWith(folder + "/") && name.endsWith(".json") && name.indexOf('/', folder.length() + 1) < 0) {
							files.putIfAbsent(name.substring(folder.length() + 1, name.length() - 5),
									URI.create("jar:" + c.getJarFileURL() + "!/" + name).toURL());
						}
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
		return files;
	}
}
