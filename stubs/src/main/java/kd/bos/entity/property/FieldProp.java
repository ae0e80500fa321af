// Stand-in for the host platform's field property: a named, typed field of an entity with a default value.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class FieldProp implements IDataEntityProperty, IFieldHandle {
	private String name;
	private LocaleString displayName;
	private IDataEntityType parent;
	private Object defaultValue;
	private boolean copyable = true;
	private boolean stored = true;

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public LocaleString getDisplayName() {
		return displayName == null ? new LocaleString(name) : displayName;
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

	@Override
	public Class getPropertyType() {
		return String.class;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = convert(defaultValue);
	}

	/** Whether a copy of the data takes the field's value ("copy": false in the metadata leaves it out). */
	public boolean isCopyable() {
		return copyable;
	}

	public void setCopyable(boolean copyable) {
		this.copyable = copyable;
	}

	/** Whether the store keeps the field's value ("store": false in the metadata: the form shows it only). */
	public boolean isStored() {
		return stored;
	}

	public void setStored(boolean stored) {
		this.stored = stored;
	}

	/** The value as this field keeps it (its property type); null stays null. */
	public Object convert(Object value) {
		return value == null ? null : value.toString();
	}

	/** The value as a column of the store keeps it. */
	public Object toStored(Object value) {
		return value;
	}
}
