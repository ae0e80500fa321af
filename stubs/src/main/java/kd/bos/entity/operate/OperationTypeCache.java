// Stand-in for the host platform's operation type registry: which operation types act on stored rows.
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {
	private static final Set<String> ENTITY_OPERATIONS = Set.of("save", "submit", "unsubmit", "audit", "unaudit",
			"delete", "enable", "disable");

	public static boolean isEntityOperation(String type) {
		return type != null && ENTITY_OPERATIONS.contains(type);
	}
}
