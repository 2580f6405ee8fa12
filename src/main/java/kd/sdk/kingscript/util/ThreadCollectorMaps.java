/*
 * Reads one key from the map held by this thread's innermost collection scope.
 */
package kd.sdk.kingscript.util;

import java.util.Map;

public class ThreadCollectorMaps {

	/**
	 * The value under key in the innermost open ThreadCollector of this thread, or null.
	 */
	public static Object getIfHasThreadCollector(String key) {
		ThreadCollector<?> tc = ThreadCollector.current();
		// An unset value or a value that is not a map also yields null.
		if (tc != null && tc.value instanceof Map) {
			return ((Map<?, ?>) tc.value).get(key);
		}
		return null;
	}
}
