// Stand-in for the host platform's designer MulBasedataField: a reference field naming the entity it refers to.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField implements IBasedataField {
	private final String baseEntityId;

	public MulBasedataField(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	@Override
	public String getBaseEntityId() {
		return baseEntityId;
	}
}
