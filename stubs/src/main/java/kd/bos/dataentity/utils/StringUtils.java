// Stand-in for the host platform's string helper.
package kd.bos.dataentity.utils;

public class StringUtils {
	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isBlank(Object s) {
		return s == null || s.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String substringAfter(String s, String separator) {
		if (s == null || separator == null) {
			return s;
		}
		int i = s.indexOf(separator);
		return i < 0 ? "" : s.substring(i + separator.length());
	}

	public static String substringBefore(String s, String separator) {
		if (s == null || separator == null) {
			return s;
		}
		int i = s.indexOf(separator);
		return i < 0 ? s : s.substring(0, i);
	}
}
