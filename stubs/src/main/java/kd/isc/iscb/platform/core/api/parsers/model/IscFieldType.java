// Stand-in for the integration platform's field types; the type names are the event parameter type codes.
package kd.isc.iscb.platform.core.api.parsers.model;

public enum IscFieldType {
	STRING("string"),
	INT("integer"),
	LONG("long"),
	DECIMAL("decimal"),
	BOOLEAN("boolean"),
	DATETIME("datetime"),
	STRUCT("STRUCT"),
	UNKNOWN("any");

	private final String typeName;

	IscFieldType(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
}
