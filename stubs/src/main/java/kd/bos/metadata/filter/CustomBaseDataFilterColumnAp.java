// Stand-in for the host platform's designer filter column on a referenced entity.
package kd.bos.metadata.filter;

public class CustomBaseDataFilterColumnAp {
	private final String baseEntityId;

	public CustomBaseDataFilterColumnAp(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}
}
