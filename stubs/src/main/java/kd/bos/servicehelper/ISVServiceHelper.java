// Stand-in for the host platform's developer service: the developer id is the setting kem.isv ("kem" by default).
package kd.bos.servicehelper;

public class ISVServiceHelper {
	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("kem.isv", "kem"));
	}
}
