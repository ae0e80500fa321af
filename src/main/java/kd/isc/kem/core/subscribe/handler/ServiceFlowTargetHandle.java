package kd.isc.kem.core.subscribe.handler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.kem.common.exception.KemException;

/**
 * A service flow target (iscsf) starts the flow service_flow with the values of its paramEntry
 * rows, after its script, which sees them as $param and may change them. A PBC target (pbc) starts
 * the flow of its number with the event data.
 */
public class ServiceFlowTargetHandle implements TargetHandle {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	private final String type;

	public ServiceFlowTargetHandle(String type) {
		this.type = type;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object handle(Map<String, Object> config, DynamicObject target, Map<String, Object> input) {
		long flowId;
		Map<String, Object> params;
		if ("pbc".equals(type)) {
			DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "id",
					new QFilter("number", "=", config.get("number")).toArray());
			if (flow == null) {
				throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "组装流不存在：{0}", config.get("number"));
			}
			flowId = flow.getLong("id");
			// pbc passes the payload map from input as the flow's parameters; paramEntry and
			// script are not used.
			params = (Map<String, Object>) input.get(ORIGINAL_DATA);
		} else {
			// Long.parseLong throws NumberFormatException when service_flow is missing or not a
			// number.
			flowId = Long.parseLong(String.valueOf(config.get("service_flow")));
			Map<String, Object> vars = TargetHandle.vars(input);
			Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
			RestApiTargetHandle.addRows(rows, config.get("paramEntry"));
			// The rows have the shape of Web API body rows and nest by parentId in the same way.
			params = RestApiTargetHandle.children(rows, null, vars);
			Object script = config.get("script");
			if (script != null && !script.toString().isBlank()) {
				// The script changes $param in place. Its own return value is ignored.
				vars.put("$param", params);
				KemScript.eval(script.toString(), vars);
			}
		}
		// Recorded before the flow starts, so the log shows the parameters when start throws.
		input.put("request", params);
		return ServiceFlow.start(flowId, params);
	}
}
