// Stand-in for the host platform's data model of a form: its data entity, entries and current rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Declares only some of the platform's IDataModel methods, so code that calls any others won't
 * compile against it.
 */
public interface IDataModel {
	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntry);

	Object getValue(String name);

	Object getValue(String name, int rowIndex);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int rowIndex);

	DynamicObjectCollection getEntryEntity(String entryKey);

	DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

	int getEntryRowCount(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);

	int createNewEntryRow(String entryKey);

	int createNewEntryRow(String entryKey, DynamicObject row);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	int insertEntryRow(String entryKey, int rowIndex);

	void deleteEntryRows(String entryKey, int[] rowIndexs);

	void deleteEntryData(String entryKey);

	void updateCache();

	void updateEntryCache(DynamicObjectCollection rows);
}
