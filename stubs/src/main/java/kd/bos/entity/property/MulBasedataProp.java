// Stand-in for the host platform's multi-reference field property: rows that each hold one
// referenced object under "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {
	private String baseEntityId;
	private DynamicObjectType itemType;

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
		itemType = new DynamicObjectType(getName() == null ? baseEntityId : getName());
		LongProp id = new LongProp();
		id.setName("id");
		id.setParent(itemType);
		itemType.addProperty(id);
		BasedataProp ref = new BasedataProp();
		ref.setName("fbasedataid");
		ref.setBaseEntityId(baseEntityId);
		ref.setParent(itemType);
		itemType.addProperty(ref);
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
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
