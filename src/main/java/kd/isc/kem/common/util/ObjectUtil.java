package kd.isc.kem.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtil {

	private ObjectUtil() {
	}

	/**
	 * True for null, empty text, an empty collection, map or array; any other value is not empty.
	 */
	public static boolean isEmpty(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		// Array.getLength also handles primitive arrays. Blank text such as " " is not empty here.
		return value.getClass().isArray() && Array.getLength(value) == 0;
	}
}
