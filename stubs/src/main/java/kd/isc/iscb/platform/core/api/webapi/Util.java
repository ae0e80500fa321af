// Stand-in for the integration platform's Web API helper: sample JSON to an ordered map, and field
// types inferred from sample values.
package kd.isc.iscb.platform.core.api.webapi;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;

public class Util {
	private Util() {
	}

	/**
	 * A JSON object as a map in key order, nested objects as maps and arrays as lists; null for
	 * empty or invalid text, or text that is not an object.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getDataMap(String json) {
		if (json == null || json.isBlank()) {
			return null;
		}
		try {
			Object value = JSON.parse(json, Feature.OrderedField);
			return value instanceof Map ? (Map<String, Object>) value : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The type of a sample value; UNKNOWN for null and anything not listed, never null. */
	public static IscFieldType getIscFieldTypeFromValue(Object value) {
		if (value instanceof String) {
			return IscFieldType.STRING;
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return IscFieldType.INT;
		} else if (value instanceof Long || value instanceof BigInteger) {
			return IscFieldType.LONG;
		} else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
			return IscFieldType.DECIMAL;
		} else if (value instanceof Boolean) {
			return IscFieldType.BOOLEAN;
		} else if (value instanceof Date) {
			return IscFieldType.DATETIME;
		}
		return IscFieldType.UNKNOWN;
	}
}
