// Stand-in for the host platform's cache availability policy; this stand-in's caches are local.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
	public DistributeCacheHAPolicy(boolean readFromBackup, boolean writeToBackup) {
	}
}
