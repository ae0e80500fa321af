package kd.isc.kem.common.util;

public class KemAssert {

	private KemAssert() {
	}

	/**
	 * Throws an IllegalArgumentException with the message when the value is null or only
	 * whitespace.
	 */
	public static void notBlank(String value, String message) {
		// isBlank treats tabs and line breaks as whitespace too.
		if (value == null || value.isBlank()) {
			throw new IllegalArgumentException(message);
		}
	}
}
