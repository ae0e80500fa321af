// Stand-in for the host platform's designer reference field: names the entity it refers to.
package kd.bos.metadata.entity.businessfield;

public interface IBasedataField {
	String getBaseEntityId();
}
