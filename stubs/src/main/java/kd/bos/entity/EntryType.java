// Stand-in for the host platform's entry type: the row structure of an entry inside an entity.
package kd.bos.entity;

public class EntryType extends EntityType {
	public EntryType(String name) {
		super(name);
	}
}
