package kd.isc.kem.common.util;

public class KemLicenseUtil {

	private KemLicenseUtil() {
	}

	/**
	 * Whether the open-event forms check the gray-release licence before they open. The check is
	 * always on.
	 */
	public static boolean isEnableOpenEventGrayLicense() {
		// This is a fixed value, and nothing here turns the check off.
		return true;
	}
}
