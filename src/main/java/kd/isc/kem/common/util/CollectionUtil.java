/*
 * Null-tolerant emptiness check for collections: a null reference counts as empty, just like a
 * collection with no elements.
 */
package kd.isc.kem.common.util;

import java.util.Collection;

public class CollectionUtil {

	private CollectionUtil() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
