package kd.isc.kem.common.constants;

/**
 * How a target parameter value is written: a quoted literal (1), a variable reference (2) or a
 * script (3). The markers are what the target forms read back to tell the kinds apart.
 */
public enum TargetParamFormat {

	COMPLEX("1", "\"", "\""),
	VARIABLE("2", "#{", "}"),
	SCRIPT("3", "<%", "%>");

	private final String kind;
	private final String prefix;
	private final String suffix;

	TargetParamFormat(String kind, String prefix, String suffix) {
		this.kind = kind;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	/**
	 * Wraps the value in the markers of the given kind; an unknown kind leaves it as it is.
	 */
	public static String format(String value, String kind) {
		for (TargetParamFormat f : values()) {
			if (f.kind.equals(kind)) {
				// The value is wrapped as it is, with no escaping. For example, format("x", "2")
				// gives #{x}, and a null kind leaves the value unwrapped.
				return f.prefix + value + f.suffix;
			}
		}
		return value;
	}
}
