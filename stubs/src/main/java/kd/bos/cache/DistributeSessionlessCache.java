// Stand-in for the host platform's shared cache: nothing here puts values in it, so it holds none.
package kd.bos.cache;

public class DistributeSessionlessCache {
	public Object get(String key) {
		return null;
	}
}
