// Stand-in for the host platform's open API data service: system parameters.
package kd.bos.openapi.common.spi;

public interface OpenApiDataService {
	/** The parameter set as a system property of that key, else the default. */
	String getSysParameter(String key, String configKey, String defaultValue);
}
