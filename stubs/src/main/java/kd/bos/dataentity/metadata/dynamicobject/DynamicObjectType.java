// Stand-in for the host platform's dynamic object type: the named properties a DynamicObject holds.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private LocaleString displayName;
	private IDataEntityType parent;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
		this.displayName = new LocaleString(name);
	}

	@Override
	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}

	public void setDisplayName(LocaleString displayName) {
		this.displayName = displayName;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The property of that name (case-insensitive, an exact match first); null when absent. */
	public IDataEntityProperty getProperty(String name) {
		IDataEntityProperty found = null;
		for (IDataEntityProperty p : properties) {
			if (p.getName().equals(name)) {
				return p;
			} else if (found == null && p.getName().equalsIgnoreCase(name)) {
				found = p;
			}
		}
		return found;
	}

	public void addProperty(IDataEntityProperty property) {
		properties.add(property);
	}
}
