// Stand-in for the host platform's configuration: settings are Java system properties.
package kd.bos.util;

public class ConfigurationUtil {
	public static String getString(String key) {
		return System.getProperty(key);
	}
}
