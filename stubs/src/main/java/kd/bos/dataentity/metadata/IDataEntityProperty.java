// Stand-in for the host platform's data entity property: one named field of a structure.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();

	Class getPropertyType();
}
