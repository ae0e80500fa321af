// Stand-in for the integration platform's connection types: the database_type code of a work
// connection (isc_database_link) and its connector factory.
package kd.isc.iscb.platform.core.connector;

import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;

public enum DatabaseType {
	WEBAPI("webapi", new WebApiConnectionFactory()),
	SELF("self", new ConnectionFactory() {
	});

	private final String code;
	private final ConnectionFactory factory;

	DatabaseType(String code, ConnectionFactory factory) {
		this.code = code;
		this.factory = factory;
	}

	/** The factory of a database_type code (case ignored); null for a code not known here. */
	public static ConnectionFactory find(String code) {
		for (DatabaseType type : values()) {
			if (type.code.equalsIgnoreCase(code)) {
				return type.factory;
			}
		}
		return null;
	}
}
