// Stand-in for the host platform's instance: names this process.
package kd.bos.instance;

public class Instance {
	public static String getInstanceId() {
		return "local";
	}
}
