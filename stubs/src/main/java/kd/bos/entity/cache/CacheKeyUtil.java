// Stand-in for the host platform's cache key helper: the one account this stand-in serves.
package kd.bos.entity.cache;

public class CacheKeyUtil {
	public static String getAcctId() {
		return "kem";
	}
}
