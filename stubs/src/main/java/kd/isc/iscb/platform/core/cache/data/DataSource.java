// Stand-in for the integration platform's data source cache: an isc_data_source record read from the store.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class DataSource {
	private final DynamicObject record;

	private DataSource(DynamicObject record) {
		this.record = record;
	}

	/** The data source of that id; throws IscBizException when there is none. */
	public static DataSource get(long id) {
		DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "isc_data_source");
		if (record == null) {
			throw new IscBizException(ResManager.loadKDString("数据源（{0}）不存在。", "DataSource_0",
					"isc-iscb-platform-core", id));
		}
		return new DataSource(record);
	}

	public DynamicObject getRecord() {
		return record;
	}

	/** The id of its work connection (isc_database_link), 0 when none is set. */
	public long getDbLink() {
		return record.getLong("dblink");
	}
}
