package kd.isc.kem.core.subscribe.handler;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.JacksonUtil;

/**
 * A Web API target: calls the isc_apic_webapi of the target's actionid at the address of the
 * target's data source (its work connection). Query string, headers and body are the API's fixed values with the target's values
 * over them; body rows nest by parentId. The pre-script sees and may change $queryString, $header
 * and $body; the assertion, when set, must give true for $result, the answer.
 */
public class RestApiTargetHandle implements TargetHandle {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public Object handle(Map<String, Object> config, DynamicObject target, Map<String, Object> input) {
		DynamicObject api = BusinessDataServiceHelper.loadSingle(target.getLong("actionid"), "isc_apic_webapi");
		if (api == null) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "Web API不存在：{0}", target.get("actionid"));
		}
		Map<String, Object> vars = TargetHandle.vars(input);
		Map<String, Object> query = params(api.getDynamicObjectCollection("web_url_params"), "url_param_name",
				"url_param_value", config.get("queryString"), vars);
		Map<String, Object> header = params(api.getDynamicObjectCollection("web_req_header"), "req_h_param_name",
				"req_h_param_value", config.get("header"), vars);
		Map<String, Object> body = body(api, config.get("body"), vars);
		// These are the same maps that are sent afterwards, so the pre-script's changes to their
		// entries are sent. A variable the script assigns anew is not read back.
		vars.put("$queryString", query);
		vars.put("$header", header);
		vars.put("$body", body);
		String script = (String) config.get("script");
		if (script != null && !script.isBlank()) {
			KemScript.eval(script, vars);
		}
		// An API without a method is called with POST.
		String method = api.getString("method") == null ? "POST" : api.getString("method");
		StringBuilder url = new StringBuilder(prefix(target, config)).append(api.getString("url_path"));
		// Entries whose value is null are left out. Keys and values are URL-encoded as UTF-8.
		String qs = query.entrySet().stream().filter(e -> e.getValue() != null)
				.map(e -> encode(e.getKey()) + "=" + encode(String.valueOf(e.getValue()))).collect(Collectors.joining("&"));
		if (!qs.isEmpty()) {
			// Uses & when url_path already holds a query string.
			url.append(url.indexOf("?") < 0 ? '?' : '&').append(qs);
		}
		Map<String, String> headers = new LinkedHashMap<>();
		header.forEach((k, v) -> headers.put(k, String.valueOf(v)));
		// Only GET goes without a body. Every other method sends the body as JSON, even when it is
		// {}.
		String text = "GET".equalsIgnoreCase(method) ? null : JacksonUtil.writeValueAsString(body);
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("method", method);
		request.put("url", url.toString());
		request.put("header", header);
		request.put("body", body);
		// Recorded before sending, so the log shows it when the call fails.
		input.put("request", request);
		Object result = TargetHttp.send(method, url.toString(), headers, text);
		String assertion = (String) config.get("assertion");
		if (assertion != null && !assertion.isBlank()) {
			// $result is only set when there is an assertion to evaluate.
			vars.put("$result", result);
			if (!Boolean.TRUE.equals(KemScript.eval(assertion, vars))) {
				throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "返回结果不满足判断条件：{0}",
						JacksonUtil.writeValueAsString(result));
			}
		}
		return result;
	}

	/** The address of the target's data source, proto://ip:port; the configured one without it. */
	private static String prefix(DynamicObject target, Map<String, Object> config) {
		DynamicObject source = target.getDynamicObject("actiondatasourceid");
		if (source == null || source.getLong("dblink") == 0) {
			return String.valueOf(config.get("url_prefix"));
		}
		DynamicObject link = ConnectionConfig.getConfig(source.getLong("dblink"));
		String protocol = link.getString("http_protocal") == null ? "http" : link.getString("http_protocal");
		int port = link.getInt("server_port") > 0 ? link.getInt("server_port") : "https".equals(protocol) ? 443 : 80;
		return protocol + "://" + link.getString("server_ip") + ":" + port;
	}

	/** The API's fixed name/value rows, then the target's {paramName, paramValue} rows over them. */
	private static Map<String, Object> params(List<DynamicObject> fixed, String nameKey, String valueKey, Object rows,
			Map<String, Object> vars) {
		Map<String, Object> params = new LinkedHashMap<>();
		for (DynamicObject row : fixed) {
			// Fixed rows with no value are left out.
			if (row.get(valueKey) != null && !"".equals(row.get(valueKey))) {
				params.put(row.getString(nameKey), KemScript.value(row.getString(valueKey), vars));
			}
		}
		for (Map<?, ?> row : rows(rows)) {
			Object value = KemScript.value((String) row.get("paramValue"), vars);
			// A target value that evaluates to null leaves the fixed value in place; a target row
			// cannot remove it.
			if (value != null) {
				params.put(String.valueOf(row.get("paramName")), value);
			}
		}
		return params;
	}

	/** The body rows of the API, their values set from the target's rows by Id, as nested maps. */
	private static Map<String, Object> body(DynamicObject api, Object targetRows, Map<String, Object> vars) {
		Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
		for (DynamicObject row : api.getDynamicObjectCollection("web_req_body")) {
			Map<String, Object> r = new LinkedHashMap<>();
			r.put("parentId", row.getString("pid"));
			r.put("paramName", row.getString("req_b_param_name"));
			r.put("isArray", row.getBoolean("req_b_param_is_array"));
			r.put("paramValue", row.getString("req_b_param_value"));
			// Keys are string ids. addRows keys by String.valueOf(Id), so a target row with the
			// same id overwrites that API row's fields.
			rows.put(row.getString("id"), r);
		}
		addRows(rows, targetRows);
		return children(rows, null, vars);
	}

	/** Puts the target's {Id, parentId, paramName, isArray, paramValue} rows into rows, by Id. */
	static void addRows(Map<Object, Map<String, Object>> rows, Object targetRows) {
		for (Map<?, ?> row : rows(targetRows)) {
			Map<String, Object> r = rows.computeIfAbsent(String.valueOf(row.get("Id")), k -> new LinkedHashMap<>());
			// A missing parentId becomes "null", which matches no row id, so the row counts as top
			// level.
			r.put("parentId", String.valueOf(row.get("parentId")));
			r.put("paramName", row.get("paramName"));
			// Only true or "true" (in any case) make an array.
			r.put("isArray", Boolean.parseBoolean(String.valueOf(row.get("isArray"))));
			r.put("paramValue", row.get("paramValue"));
		}
	}

	/** The rows under parentId (null: the top ones) as a map of name to value or nested map. */
	static Map<String, Object> children(Map<Object, Map<String, Object>> rows, Object parentId,
			Map<String, Object> vars) {
		Map<String, Object> body = new LinkedHashMap<>();
		rows.forEach((id, row) -> {
			Object pid = row.get("parentId");
			// A row whose parentId is itself, or is not a row id, counts as top level (null). A
			// row that is its own parent therefore does not recurse forever.
			if (!Objects.equals(id.equals(pid) || !rows.containsKey(pid) ? null : pid, parentId)) {
				return;
			}
			Map<String, Object> sub = children(rows, id, vars);
			// A row with children becomes a nested map, and its own paramValue is ignored. If
			// every child gives null, the row's own value is used.
			Object value = sub.isEmpty() ? KemScript.value((String) row.get("paramValue"), vars) : sub;
			if (value != null) {
				body.put(String.valueOf(row.get("paramName")),
						Boolean.TRUE.equals(row.get("isArray")) && !(value instanceof List) ? List.of(value) : value);
			}
		});
		return body;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<?, ?>> rows(Object rows) {
		// Anything other than a list gives no rows.
		return rows instanceof List ? (List<Map<?, ?>>) rows : new ArrayList<>();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
