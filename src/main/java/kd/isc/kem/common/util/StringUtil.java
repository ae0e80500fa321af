package kd.isc.kem.common.util;

public class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.isBlank();
	}

	/**
	 * Only null fails; empty text counts as not null.
	 */
	public static boolean isNotNull(String s) {
		return s != null;
	}

	/**
	 * The text from start on; a negative start counts from the end, a start past the end gives
	 * "", and null stays null.
	 */
	public static String substring(String s, int start) {
		if (s == null) {
			return null;
		}
		// ("hello", -2) gives "lo", ("hi", -5) gives "hi", and ("hi", 3) gives "".
		int from = start < 0 ? Math.max(0, s.length() + start) : start;
		return from > s.length() ? "" : s.substring(from);
	}
}
