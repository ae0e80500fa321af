// Stand-in for the integration platform's data transfer filter: fields each entity leaves out of export and import.
package kd.isc.iscb.platform.core.dts;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class EntityAndFieldsFilter {
	private static final Map<String, Set<String>> IGNORED = new ConcurrentHashMap<>();

	private EntityAndFieldsFilter() {
	}

	/** The shared, mutable map: entity number to the names of its ignored fields. */
	public static Map<String, Set<String>> getIgnoredMap() {
		return IGNORED;
	}
}
