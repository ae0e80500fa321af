// Stand-in for the host platform's environment check: production when the setting env.type is "prod".
package kd.bos.openapi.common.util;

public class SysUtil {
	public static boolean isProdEnv() {
		return "prod".equals(System.getProperty("env.type"));
	}
}
