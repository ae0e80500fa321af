// Stand-in for the integration platform's utility: string helpers.
package kd.isc.iscb.util.misc;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
