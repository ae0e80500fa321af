/*
 * Writes a message at info level through the logger the caller passes in.
 */
package kd.isc.kem.common.util;

import kd.bos.logging.Log;

public class LogUtil {

	private LogUtil() {
	}

	public static void info(Log logger, String message) {
		logger.info(message);
	}
}
