// Stand-in for the integration platform's utility: JSON text to and from plain structures (fastjson).
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

public final class Json {
	private Json() {
	}

	public static String toString(Object o) {
		return JSON.toJSONString(o);
	}

	/** Objects come back as mutable, ordered maps and arrays as mutable lists. */
	public static Object toObject(String json) {
		return JSON.parse(json, Feature.OrderedField);
	}
}
