// Stand-in for the host platform's cache factory: caches kept in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
	private static final CacheFactory COMMON = new CacheFactory();
	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();
	private final TempFileCache tempFileCache = new TempFileCache();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
		return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
		return getDistributeSessionlessCache(region, null);
	}

	public TempFileCache getTempFileCache() {
		return tempFileCache;
	}
}
