package kd.isc.kem.common.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.isc.kem.common.exception.KemException;

/**
 * Keeps the signing and encryption secrets of a subscription unreadable in storage: encode gives
 * Base64 of a random IV followed by the AES-GCM ciphertext, and decode turns it back for the
 * runtime that signs or encrypts the pushes. The storage key is the module's own, fixed here.
 */
public class KemSignEncryptHelper {

	private static final String PROJECT = "isc-kem-common";

	private static final String STORE_SECRET = "kem.subscription.secret.store";

	/**
	 * A 12-byte IV is the usual size for GCM.
	 */
	private static final int IV_LENGTH = 12;

	private static final int TAG_BITS = 128;

	private KemSignEncryptHelper() {
	}

	public static String encode(String plainText) {
		byte[] iv = new byte[IV_LENGTH];
		// GCM needs a new IV for every encryption under the same key. As a result, the same text
		// encodes differently each time.
		new SecureRandom().nextBytes(iv);
		byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, plainText.getBytes(StandardCharsets.UTF_8));
		// The layout is the 12 IV bytes first, then the ciphertext with the 128-bit tag at its
		// end. decode splits it at the same offset.
		byte[] all = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
		return Base64.getEncoder().encodeToString(all);
	}

	public static String decode(String encoded) {
		byte[] all = Base64.getDecoder().decode(encoded);
		// A value changed after encoding fails the GCM tag check and throws a KemException.
		byte[] iv = Arrays.copyOf(all, IV_LENGTH);
		byte[] sealed = Arrays.copyOfRange(all, IV_LENGTH, all.length);
		return new String(run(Cipher.DECRYPT_MODE, iv, sealed), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] iv, byte[] input) {
		try {
			// The key is the SHA-256 of the fixed text, giving 32 bytes and therefore AES-256.
			// Changing STORE_SECRET makes every stored secret undecodable.
			byte[] key = MessageDigest.getInstance("SHA-256").digest(STORE_SECRET.getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new KemException(e, PROJECT, e.getMessage());
		}
	}
}
