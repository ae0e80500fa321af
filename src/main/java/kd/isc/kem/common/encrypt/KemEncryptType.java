package kd.isc.kem.common.encrypt;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.KeyGenerator;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.kem.common.exception.KemException;

/**
 * Ways a pushed payload can be encrypted, by the code stored in the subscription's encrypttype
 * field. A key is random, of one of the type's lengths in bits, and kept as Base64 text.
 */
public enum KemEncryptType {

	/**
	 * NONE has no algorithm and no lengths, so checkLen rejects every len. getKey and
	 * validBase64Key therefore always throw for it.
	 */
	NONE("0", null),
	AES("1", "AES", 128, 192, 256);

	private static final String PROJECT = "isc-kem-common";

	private final String code;
	private final String algorithm;
	private final int[] lens;

	KemEncryptType(String code, String algorithm, int... lens) {
		this.code = code;
		this.algorithm = algorithm;
		this.lens = lens;
	}

	public static KemEncryptType getEncryptType(String code) {
		for (KemEncryptType t : values()) {
			// The match is exact and case-sensitive. A null or unknown code throws rather than
			// falling back to NONE.
			if (t.code.equals(code)) {
				return t;
			}
		}
		throw new KemException(null, PROJECT,
				ResManager.loadKDString("不支持的加密方式：{0}", "KemEncryptType_0", PROJECT), code);
	}

	/**
	 * The key lengths in bits this type takes; none for NONE.
	 */
	public int[] lens() {
		// The array is cloned so callers cannot change the lengths shared by the constant.
		return lens.clone();
	}

	/**
	 * A new random key of len bits, as Base64 text.
	 */
	public String getKey(int len) {
		checkLen(len);
		try {
			KeyGenerator generator = KeyGenerator.getInstance(algorithm);
			generator.init(len, new SecureRandom());
			return Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
		} catch (NoSuchAlgorithmException e) {
			throw new KemException(e, PROJECT, e.getMessage());
		}
	}

	/**
	 * Returns when key is Base64 text of a key of len bits; else throws a KemException saying why.
	 */
	public void validBase64Key(String key, int len) {
		checkLen(len);
		byte[] bytes;
		try {
			// Surrounding whitespace is dropped before decoding.
			bytes = Base64.getDecoder().decode(key.trim());
		} catch (IllegalArgumentException e) {
			throw new KemException(e, PROJECT,
					ResManager.loadKDString("密钥不是有效的Base64编码。", "KemEncryptType_1", PROJECT));
		}
		// For example, 256 bits needs 32 decoded bytes, which is 44 Base64 characters.
		if (bytes.length * 8 != len) {
			throw new KemException(null, PROJECT,
					ResManager.loadKDString("密钥长度应为{0}位。", "KemEncryptType_2", PROJECT), String.valueOf(len));
		}
	}

	private void checkLen(int len) {
		if (Arrays.stream(lens).noneMatch(l -> l == len)) {
			throw new KemException(null, PROJECT,
					ResManager.loadKDString("加密方式{0}不支持{1}位密钥。", "KemEncryptType_3", PROJECT), name(),
					String.valueOf(len));
		}
	}
}
