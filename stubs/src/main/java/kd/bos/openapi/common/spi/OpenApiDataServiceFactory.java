// Stand-in for the host platform's open API data service factory: parameters are system properties.
package kd.bos.openapi.common.spi;

public class OpenApiDataServiceFactory {
	public static OpenApiDataService getOpenApiDataService() {
		return (key, configKey, defaultValue) -> System.getProperty(key, defaultValue);
	}
}
