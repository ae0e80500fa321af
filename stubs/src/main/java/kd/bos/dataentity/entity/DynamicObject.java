// Stand-in for the host platform's dynamic object: values by property name, typed by its structure.
// Reference fields hold the referenced object, entries hold live DynamicObjectCollections, and
// "<ref>_id" reads a reference's primary key. Rows of a query may hold names the type lacks.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject {
	/** Loads a referenced object by entity id and primary key or number; set by the store. */
	public static BiFunction<String, Object, DynamicObject> referenceLoader = (entity, key) -> null;

	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		if (type == null) {
			return;
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType()));
			} else if (p instanceof MulBasedataProp) {
				values.put(p.getName(), new DynamicObjectCollection(((MulBasedataProp) p).getDynamicCollectionItemPropertyType()));
			} else if (p instanceof FieldProp) {
				Object value = ((FieldProp) p).getDefaultValue();
				values.put(p.getName(), value == null && p instanceof BooleanProp ? Boolean.FALSE : value);
				if (value != null && p instanceof BasedataProp) {
					set(p.getName(), value); // a reference's default names the referenced row
				}
			}
		}
	}

	/** The name a value is kept under: its property's (names are case-insensitive), "id" for "Id". */
	private String key(String name) {
		IDataEntityProperty p = type == null || values.containsKey(name) ? null : type.getProperty(name);
		return p != null ? p.getName() : "Id".equals(name) ? "id" : name;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	/** The names this object holds a value under. */
	public Map<String, Object> getValues() {
		return values;
	}

	public boolean containsProperty(String name) {
		return values.containsKey(key(name)) || type != null && type.getProperty(key(name)) != null;
	}

	public Object get(IDataEntityProperty prop) {
		return get(prop.getName());
	}

	public Object get(String name) {
		String k = key(name);
		if (values.containsKey(k)) {
			return values.get(k);
		}
		if (k.endsWith("_id") && type != null && type.getProperty(k.substring(0, k.length() - 3)) instanceof BasedataProp) {
			Object ref = values.get(k.substring(0, k.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
		}
		if (k.contains(".")) {
			// "ref.field" reads through a reference
			Object ref = get(k.substring(0, k.indexOf('.')));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(k.substring(k.indexOf('.') + 1)) : null;
		}
		return null;
	}

	public void set(String name, Object value) {
		String k = key(name);
		IDataEntityProperty prop = type == null ? null : type.getProperty(k);
		if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
			value = "".equals(value) || Long.valueOf(0L).equals(value) ? null
					: referenceLoader.apply(((BasedataProp) prop).getBaseEntityId(), value);
		} else if (value instanceof LocaleString && !(prop instanceof BasedataProp)) {
			value = ((LocaleString) value).getLocaleValue();
		} else if (prop instanceof FieldProp) {
			value = ((FieldProp) prop).convert(value);
		}
		values.put(k, value);
	}

	public Object getPkValue() {
		return get("id");
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getLong("id");
		}
		if (value == null || "".equals(value)) {
			return 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}

	public int getInt(String name) {
		Object value = get(name);
		if (value == null || "".equals(value)) {
			return 0;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}

	public Date getDate(String name) {
		Object value = get(name);
		return value instanceof Date ? (Date) value : null;
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		if (value == null) {
			value = new DynamicObjectCollection();
			values.put(key(name), value);
		}
		return (DynamicObjectCollection) value;
	}

	public LocaleString getLocaleString(String name) {
		Object value = get(name);
		return value instanceof LocaleString ? (LocaleString) value : new LocaleString(value == null ? null : value.toString());
	}

	@Override
	public String toString() {
		return type == null ? values.toString() : type.getName() + values;
	}
}
