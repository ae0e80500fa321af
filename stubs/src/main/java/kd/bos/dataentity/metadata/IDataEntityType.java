// Stand-in for the host platform's data entity type: a named structure inside a parent structure.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();

	IDataEntityType getParent();
}
