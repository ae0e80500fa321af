// Stand-in for the host platform's logger factory: loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {
	public static Log getLog(Class<?> type) {
		String name = type.getSimpleName();
		return new Log() {
			private void write(String level, String message, Throwable t) {
				System.err.println("[" + level + "] " + name + ": " + (message != null ? message : String.valueOf(t)));
			}

			@Override
			public void info(String message) {
				write("INFO", message, null);
			}

			@Override
			public void warn(Throwable t) {
				write("WARN", null, t);
			}

			@Override
			public void error(String message, Throwable t) {
				// Prints no stack trace, unlike the platform's logger.
				write("ERROR", message + ": " + t, null);
			}

			@Override
			public void error(Throwable t) {
				write("ERROR", null, t);
			}
		};
	}
}
