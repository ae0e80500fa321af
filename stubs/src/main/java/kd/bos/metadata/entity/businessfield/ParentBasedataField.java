// Stand-in for the host platform's designer ParentBasedataField: a reference field naming the entity it refers to.
package kd.bos.metadata.entity.businessfield;

public class ParentBasedataField implements IBasedataField {
	private final String baseEntityId;

	public ParentBasedataField(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	@Override
	public String getBaseEntityId() {
		return baseEntityId;
	}
}
