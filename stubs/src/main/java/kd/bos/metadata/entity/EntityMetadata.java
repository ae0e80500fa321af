// Stand-in for the host platform's entity metadata: id, key and name of a form's entity.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {
	private final MainEntityType type;

	public EntityMetadata(MainEntityType type) {
		this.type = type;
	}

	public MainEntityType getEntityType() {
		return type;
	}

	public String getId() {
		return type.getName();
	}

	public String getKey() {
		return type.getName();
	}

	public LocaleString getName() {
		return type.getDisplayName();
	}
}
