// Stand-in for the host platform's entry property: the rows of an entry, typed by its EntryType.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
	private EntryType itemType;

	public EntryType getItemType() {
		return itemType;
	}

	public void setItemType(EntryType itemType) {
		this.itemType = itemType;
	}

	@Override
	public Class getPropertyType() {
		return DynamicObjectCollection.class;
	}

	@Override
	public Object convert(Object value) {
		return value;
	}
}
