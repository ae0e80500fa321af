package kd.isc.kem.common.encrypt;

import java.security.SecureRandom;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.kem.common.exception.KemException;

/**
 * Ways a pushed payload can be signed, by the code stored in the subscription's signtype field.
 */
public enum KemSignType {

	NONE("0"),
	HMAC_SHA256("1");

	private static final String PROJECT = "isc-kem-common";

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final String DIGITS = "0123456789";

	private static final int KEY_LENGTH = 32;

	/**
	 * One generator is shared by all calls.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final String code;

	KemSignType(String code) {
		this.code = code;
	}

	public static KemSignType getSignType(String code) {
		for (KemSignType t : values()) {
			if (t.code.equals(code)) {
				// The match is exact. A null or unknown code throws rather than falling back to
				// NONE.
				return t;
			}
		}
		throw new KemException(null, PROJECT,
				ResManager.loadKDString("不支持的签名方式：{0}", "KemSignType_0", PROJECT), code);
	}

	/**
	 * A new random signing secret of 32 letters and digits, as the subscription form requires:
	 * it starts with a letter and ends with a digit, since the form's rule looks for a letter
	 * followed somewhere by a digit. Empty for NONE, which signs nothing.
	 */
	public String getKey() {
		if (this == NONE) {
			return "";
		}
		String chars = LETTERS + DIGITS;
		StringBuilder key = new StringBuilder(KEY_LENGTH).append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		// The loop starts at 2 because the first letter and last digit are added outside it,
		// giving 1 + 30 + 1 = 32 characters.
		for (int i = 2; i < KEY_LENGTH; i++) {
			key.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		key.append(DIGITS.charAt(RANDOM.nextInt(DIGITS.length())));
		return key.toString();
	}
}
