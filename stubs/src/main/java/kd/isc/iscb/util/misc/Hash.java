// Stand-in for the integration platform's utility: MurmurHash64A, whose values are stored as ids.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;

public final class Hash {
	private static final long M = 0xc6a4a7935bd1e995L;
	private static final int R = 47;

	private Hash() {
	}

	/** MurmurHash64A of the bytes, seed 0, little-endian blocks. Stable: never change it. */
	public static long mur64(byte[] data) {
		int len = data.length;
		long h = len * M;
		int blocks = len / 8;
		for (int b = 0; b < blocks; b++) {
			long k = 0;
			for (int j = 7; j >= 0; j--) {
				k = (k << 8) | (data[b * 8 + j] & 0xffL);
			}
			k *= M;
			k ^= k >>> R;
			k *= M;
			h ^= k;
			h *= M;
		}
		int tail = len & 7;
		if (tail > 0) {
			for (int j = tail - 1; j >= 0; j--) {
				h ^= (data[blocks * 8 + j] & 0xffL) << (8 * j);
			}
			h *= M;
		}
		h ^= h >>> R;
		h *= M;
		h ^= h >>> R;
		return h;
	}

	/** 16 hex characters of the hash of the value's 8 bytes. */
	public static String mur16(long v) {
		byte[] bytes = new byte[8];
		for (int j = 0; j < 8; j++) {
			bytes[j] = (byte) (v >>> (8 * j));
		}
		return hex(mur64(bytes));
	}

	/** 16 hex characters of the hash of the text's UTF-8 bytes. */
	public static String mur16(String s) {
		return hex(mur64(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(long h) {
		return String.format("%016x", h);
	}
}
