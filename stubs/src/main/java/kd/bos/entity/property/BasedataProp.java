// Stand-in for the host platform's reference field property: holds the referenced entity's object.
package kd.bos.entity.property;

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

	public DynamicObjectType getDynamicComplexPropertyType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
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
