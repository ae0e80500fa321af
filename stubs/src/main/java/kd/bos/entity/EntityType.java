// Stand-in for the host platform's entity type: a structure of fields with a display name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	public EntityType(String name) {
		super(name);
	}
}
