// Stand-in for the host platform's request context: the one local user session of this stand-in.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
	private static final RequestContext INSTANCE = new RequestContext();
	private final String traceId = Long.toHexString(System.nanoTime());

	public static RequestContext get() {
		return INSTANCE;
	}

	public String getGlobalSessionId() {
		return "local-session";
	}

	public Lang getLang() {
		return Lang.zh_CN;
	}

	public String getTraceId() {
		return traceId;
	}
}
