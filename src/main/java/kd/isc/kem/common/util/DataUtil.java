package kd.isc.kem.common.util;

public class DataUtil {

	private DataUtil() {
	}

	/**
	 * The value as text; null stays null.
	 */
	public static String s(Object value) {
		// Unlike String.valueOf, this never turns null into the text "null".
		return value == null ? null : value.toString();
	}
}
