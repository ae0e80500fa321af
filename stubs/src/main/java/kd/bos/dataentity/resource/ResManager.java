// Stand-in for the host platform's resource manager: returns the given text, its {0}, {1}... filled in.
package kd.bos.dataentity.resource;

public class ResManager {
	/**
	 * resId and project are ignored here, and the given text is always used, unlike the platform,
	 * which looks the text up by resId.
	 */
	public static String loadKDString(String text, String resId, String project, Object... args) {
		if (text == null || args == null) {
			return text;
		}
		String result = text;
		for (int i = 0; i < args.length; i++) {
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}
}
