// Stand-in for the integration platform's service flows: isc_service_flow records read from the store,
// and a start that only checks the flow is there (no flow engine here).
package kd.isc.iscb.platform.core.cache.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ServiceFlow {
	private ServiceFlow() {
	}

	/**
	 * The flow with its variables, or null. A variable's var_type is stored as the id of a record of
	 * the entity its var_category names (isc_metadata_schema or isc_type_simple_value); here it is
	 * replaced by that record.
	 */
	public static DynamicObject get(long flowId) {
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow");
		if (flow != null) {
			for (DynamicObject variable : flow.getDynamicObjectCollection("variables")) {
				String category = variable.getString("var_category");
				long typeId = variable.getLong("var_type");
				variable.getValues().put("var_type", category == null || typeId == 0 ? null
						: BusinessDataServiceHelper.loadSingle(typeId, category));
			}
		}
		return flow;
	}

	/** Starts the flow: returns the inputs. Throws IscBizException for an unknown flow. */
	public static Map<String, Object> start(long flowId, Map<String, Object> inputs) {
		if (BusinessDataServiceHelper.loadSingle(flowId, "isc_service_flow") == null) {
			throw new IscBizException(ResManager.loadKDString("服务流程（{0}）不存在。", "ServiceFlow_0",
					"isc-iscb-platform-core", flowId));
		}
		return inputs;
	}
}
