// Stand-in for the host platform's export helper.
package kd.bos.openapi.form.util;

public class ExportUtil {
	/** The name without the characters a file name may not hold. */
	public static String removeIllegalChar(String name) {
		return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\s]", "");
	}
}
