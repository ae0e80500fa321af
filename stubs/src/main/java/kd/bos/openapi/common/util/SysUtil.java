// Stand-in for the host platform's environment check: production when the setting env.type (read through
// ConfigurationUtil, as the plugins read it) is "prod"; unset, it is not.
package kd.bos.openapi.common.util;

import kd.bos.util.ConfigurationUtil;

public class SysUtil {
	public static boolean isProdEnv() {
		return "prod".equals(ConfigurationUtil.getString("env.type"));
	}
}
