package com.tellelio.cache.handle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's cache: values by cache name and key, each kept for its time to live
 * (milliseconds), in memory.
 */
public class CacheHandler {

	private final Map<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

	public void put(String cacheName, String key, Object value, long timeToLive) {
		entries.put(cacheName + "." + key, new Object[] { value, System.currentTimeMillis() + timeToLive });
	}

	/**
	 * The value, or null when there is none or it has expired.
	 */
	public Object get(String cacheName, String key) {
		Object[] entry = entries.get(cacheName + "." + key);
		if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
			return null;
		}
		return entry[0];
	}
}
