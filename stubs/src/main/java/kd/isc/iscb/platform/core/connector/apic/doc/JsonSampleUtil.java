// Stand-in for the integration platform's API doc helper: resolves the schema an entries property refers to.
package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class JsonSampleUtil {
	private JsonSampleUtil() {
	}

	/**
	 * The isc_metadata_schema of that number in the owner schema's data source (group); throws
	 * IscBizException when there is none.
	 */
	public static DynamicObject findMetaByDataSchema(DynamicObject owner, String dataSchema) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle("isc_metadata_schema",
				new QFilter("number", "=", dataSchema).and("group", "=", owner.getLong("group")).toArray());
		if (meta == null) {
			throw new IscBizException(ResManager.loadKDString("编码为（{0}）的集成对象未找到。", "JsonSampleUtil_0",
					"isc-iscb-platform-core", dataSchema));
		}
		return meta;
	}
}
