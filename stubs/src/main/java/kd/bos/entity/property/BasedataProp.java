// Stand-in for the host platform's reference field property: holds the referenced entity's object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
	private String baseEntityId;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/** The referenced object's type as the reference holds it: the entity's own fields, not its references or entries. */
	public DynamicObjectType getDynamicComplexPropertyType() {
		DynamicObjectType type = new DynamicObjectType(baseEntityId);
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(baseEntityId).getProperties()) {
			if (!(p instanceof BasedataProp || p instanceof MulBasedataProp || p instanceof EntryProp)) {
				type.addProperty(p);
			}
		}
		return type;
	}

	@Override
	public Class getPropertyType() {
		return kd.bos.dataentity.entity.DynamicObject.class;
	}

	@Override
	public Object convert(Object value) {
		return value;
	}
}
