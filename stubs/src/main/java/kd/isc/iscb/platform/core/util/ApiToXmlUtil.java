// Stand-in for the integration platform's API helper: the one data type test the kem code uses.
package kd.isc.iscb.platform.core.util;

public class ApiToXmlUtil {
	private ApiToXmlUtil() {
	}

	/** Whether a schema property's data_type is an entries type (rows of another schema). */
	public static boolean isEntries(String dataType) {
		return "ENTRIES".equalsIgnoreCase(dataType);
	}
}
