// Stand-in for the integration platform's metadata kinds.
package kd.isc.iscb.util.connector.server;

public enum MetaType {
	ENUM
}
