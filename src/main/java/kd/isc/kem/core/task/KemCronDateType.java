package kd.isc.kem.core.task;

/**
 * Units of a timed subscription's period; the code is the value of the subscription's
 * triggerperiodunit combo.
 */
public enum KemCronDateType {
	MINUTE(1), HOUR(2), DAY(3), MONTH(4);

	/**
	 * Codes are the stored combo values, so changing one breaks every saved subscription that uses
	 * it.
	 */
	private final int code;

	KemCronDateType(int code) {
		this.code = code;
	}

	/** The unit of a combo value, or null for 0 (not set) and unknown values. */
	public static KemCronDateType getCronDateType(int code) {
		for (KemCronDateType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}
}
