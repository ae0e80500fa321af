// Stand-in for the host platform's url service: the address the stand-in would be served at (setting kem.url).
package kd.bos.url;

public class UrlService {
	public static String getDomainContextUrl() {
		return System.getProperty("kem.url", "http://localhost:8080/ierp");
	}
}
