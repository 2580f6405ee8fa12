// Stands in for the host platform's resource-release lookup; not part of the library.
package kd.sdk.lifecycle;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ReleaseResourceUtil {

    private static final Map<Method, Set<String>> cache = new ConcurrentHashMap<>();

    private ReleaseResourceUtil() {
    }

    /**
     * The names of the method's {@link ReleaseResource}; empty when it has none. Never null.
     */
    public static Set<String> getResources(Method method) {
        return cache.computeIfAbsent(method, m -> {
            ReleaseResource rr = m.getAnnotation(ReleaseResource.class);
            if (rr == null) {
                return Collections.emptySet();
            }
            Set<String> names = new LinkedHashSet<>();
            Collections.addAll(names, rr.value());
            return Collections.unmodifiableSet(names);
        });
    }
}
