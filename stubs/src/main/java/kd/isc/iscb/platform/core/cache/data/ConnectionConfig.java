// Stand-in for the integration platform's connection config cache: an isc_database_link record read from the store.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectionConfig {
	private ConnectionConfig() {
	}

	/**
	 * The work connection of that id (database_type, http_protocal, server_ip, server_port, ...);
	 * throws IscBizException when it is not set or not stored.
	 */
	public static DynamicObject getConfig(long dbLink) {
		DynamicObject config = dbLink == 0 ? null : BusinessDataServiceHelper.loadSingle(dbLink, "isc_database_link");
		if (config == null) {
			throw new IscBizException(ResManager.loadKDString("工作连接（{0}）不存在。", "ConnectionConfig_0",
					"isc-iscb-platform-core", dbLink));
		}
		return config;
	}
}
