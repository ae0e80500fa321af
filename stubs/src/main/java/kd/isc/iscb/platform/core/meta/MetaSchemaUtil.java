// Stand-in for the integration platform's schema helper: fixed ids of schemas derived from what they are.
package kd.isc.iscb.platform.core.meta;

import java.nio.charset.StandardCharsets;

import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.misc.Hash;

public class MetaSchemaUtil {
	private MetaSchemaUtil() {
	}

	/** A stable, positive id for the schema of that kind, data source and number. */
	public static long getHashId(MetaType type, long dataSourceId, String number) {
		return Math.abs(Hash.mur64((type.name() + "/" + dataSourceId + "/" + number).getBytes(StandardCharsets.UTF_8)));
	}
}
