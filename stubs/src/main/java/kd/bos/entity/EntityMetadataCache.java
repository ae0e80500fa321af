// Stand-in for the host platform's metadata cache: reads each form's or entity's metadata from
// forms/<id>.json on the classpath (format in DESIGN.md) into a typed MainEntityType; a layout names the form
// it is a layout of under "base" and takes from it what it does not set itself.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;

public class EntityMetadataCache {
	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

	/** Whether forms/<id>.json exists. */
	public static boolean exists(String id) {
		return id != null && EntityMetadataCache.class.getClassLoader().getResource("forms/" + id + ".json") != null;
	}

	public static MainEntityType getDataEntityType(String id) {
		MainEntityType type = TYPES.get(id);
		if (type == null) {
			type = load(id);
			TYPES.put(id, type);
		}
		return type;
	}

	/** The entity's operations as the metadata lists them: key, type and name (a multilang map) of each. */
	public static List<Map<String, Object>> getDataEntityOperate(String id) {
		List<Map<String, Object>> operations = new ArrayList<>();
		JSONObject ops = getDataEntityType(id).getMeta().getJSONObject("operations");
		if (ops != null) {
			for (String key : ops.keySet()) {
				Object op = ops.get(key);
				JSONObject item = new JSONObject();
				item.put("key", key);
				item.put("type", op instanceof JSONObject ? ((JSONObject) op).getString("type") : op);
				item.put("name", Map.of("zh_CN", op instanceof JSONObject && ((JSONObject) op).containsKey("name") ? ((JSONObject) op).getString("name") : key));
				operations.add(item);
			}
		}
		return operations;
	}

	private static MainEntityType load(String id) {
		JSONObject meta;
		try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("forms/" + id + ".json")) {
			if (in == null) {
				throw new IllegalArgumentException("no metadata for form " + id);
			}
			meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (meta.containsKey("base")) {
			// a layout of another form: what it does not set itself (a field, control, ...) it takes from that form
			getDataEntityType(meta.getString("base")).getMeta().forEach((k, v) -> {
				if (v instanceof JSONObject && meta.get(k) instanceof JSONObject) {
					((JSONObject) v).forEach(meta.getJSONObject(k)::putIfAbsent);
				}
				meta.putIfAbsent(k, v);
			});
		}
		MainEntityType type = new MainEntityType(id, meta);
		type.setDisplayName(new LocaleString(meta.getString("name")));
		type.setPrimaryKey(addFields(type, new JSONObject()));
		JSONObject fields = meta.getJSONObject("fields");
		if (fields != null) {
			addFields(type, fields);
		}
		JSONObject entries = meta.getJSONObject("entries");
		if (entries != null) {
			for (String entryName : entries.keySet()) {
				EntryType entryType = new EntryType(entryName);
				entryType.setParent(type);
				entryType.setDisplayName(new LocaleString(entryName));
				JSONObject entryFields = entries.getJSONObject(entryName);
				addFields(entryType, entryFields);
				if (entryType.getProperty("seq") == null) {
					addFields(entryType, JSON.parseObject("{\"seq\":\"integer\"}"));
				}
				EntryProp entry = new EntryProp();
				entry.setName(entryName);
				entry.setParent(type);
				entry.setItemType(entryType);
				type.addProperty(entry);
			}
		}
		return type;
	}

	/** Adds the primary key "id" (when the type has none) and the given fields; returns the primary key. */
	private static PKFieldProp addFields(DynamicObjectType type, JSONObject fields) {
		PKFieldProp pk = null;
		if (type.getProperty("id") == null) {
			pk = new PKFieldProp();
			pk.setName("id");
			pk.setParent(type);
			pk.setDefaultValue(0L);
			type.addProperty(pk);
		}
		for (String name : fields.keySet()) {
			Object spec = fields.get(name);
			JSONObject options = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
			String kind = spec instanceof JSONObject ? options.getString("type") : (String) spec;
			FieldProp prop = newProp(kind);
			prop.setName(name);
			prop.setParent(type);
			prop.setDisplayName(new LocaleString(options.containsKey("name") ? options.getString("name") : name));
			if (prop instanceof ComboProp && options.getJSONObject("items") != null) {
				JSONObject items = options.getJSONObject("items");
				for (String value : items.keySet()) {
					((ComboProp) prop).getComboItems().add(new ValueMapItem(value, new LocaleString(items.getString(value))));
				}
			}
			if (prop instanceof BasedataProp) {
				((BasedataProp) prop).setBaseEntityId(kind.substring(kind.indexOf(':') + 1));
			} else if (prop instanceof MulBasedataProp) {
				((MulBasedataProp) prop).setBaseEntityId(kind.substring(kind.indexOf(':') + 1));
			}
			prop.setDefaultValue(options.get("default"));
			prop.setCopyable(!Boolean.FALSE.equals(options.getBoolean("copy")));
			prop.setStored(!Boolean.FALSE.equals(options.getBoolean("store")));
			type.addProperty(prop);
		}
		return pk;
	}

	private static FieldProp newProp(String kind) {
		String base = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
		switch (base) {
		case "text":
			return new TextProp();
		case "multilang":
			return new MuliLangTextProp();
		case "integer":
			return new IntegerProp();
		case "long":
			return new LongProp();
		case "decimal":
			return new DecimalProp();
		case "boolean":
			return new BooleanProp();
		case "date":
			return new DateProp();
		case "datetime":
			return new DateTimeProp();
		case "combo":
			return new ComboProp();
		case "mulcombo":
			return new MulComboProp();
		case "billstatus":
			return new BillStatusProp();
		case "modifydate":
			return new ModifyDateProp();
		case "basedata":
			return new BasedataProp();
		case "mulbasedata":
			return new MulBasedataProp();
		default:
			throw new IllegalArgumentException("unknown field type " + kind);
		}
	}
}
