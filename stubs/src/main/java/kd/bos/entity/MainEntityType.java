// Stand-in for the host platform's main entity type: a form's or entity's fields, entries and metadata,
// read from forms/<id>.json by EntityMetadataCache.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
	private final JSONObject meta;
	private IDataEntityProperty primaryKey;

	public MainEntityType(String name, JSONObject meta) {
		super(name);
		this.meta = meta;
	}

	/** The form's metadata as written in its file. */
	public JSONObject getMeta() {
		return meta;
	}

	/** The entity whose table stores this form's rows; null for a dialog, which stores nothing. */
	public String getEntityName() {
		return meta.getString("entity");
	}

	public IDataEntityProperty getPrimaryKey() {
		return primaryKey;
	}

	void setPrimaryKey(IDataEntityProperty primaryKey) {
		this.primaryKey = primaryKey;
	}

	/** Every field by name, the entries' fields included, but not the primary keys and the entries themselves. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		for (IDataEntityProperty p : getProperties()) {
			if (p instanceof EntryProp) {
				for (IDataEntityProperty ep : ((EntryProp) p).getItemType().getProperties()) {
					if (!"id".equals(ep.getName())) {
						fields.putIfAbsent(ep.getName(), ep);
					}
				}
			} else if (p != primaryKey) {
				fields.put(p.getName(), p);
			}
		}
		return fields;
	}

	/** The entry property of that name, or null. */
	public EntryProp getEntry(String entryName) {
		IDataEntityProperty p = getProperty(entryName);
		return p instanceof EntryProp ? (EntryProp) p : null;
	}
}
