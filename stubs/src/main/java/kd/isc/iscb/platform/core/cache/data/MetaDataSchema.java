// Stand-in for the integration platform's schema cache: an isc_metadata_schema record read from the store.
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetaDataSchema {
	private MetaDataSchema() {
	}

	/** The integration object of that id with its properties (prop_entryentity), or null. */
	public static DynamicObject get(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
	}
}
