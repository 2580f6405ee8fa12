package kd.sdk.kingscript.host;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Every interface of a class and its superclasses, super-interfaces included, without duplicates;
 * cached per class.
 */
public final class InterfacesCache {

    private static final ClassValue<Class<?>[]> cache = new ClassValue<Class<?>[]>() {
        @Override
        protected Class<?>[] computeValue(Class<?> type) {
            Set<Class<?>> result = new LinkedHashSet<>();
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                collect(c, result);
            }
            return result.toArray(new Class<?>[0]);
        }
    };

    private InterfacesCache() {
    }

    /**
     * Never null; a fresh copy per call.
     */
    public static Class<?>[] getAllInterfaces(Class<?> cls) {
        if (cls == null) {
            return new Class<?>[0];
        }
        return cache.get(cls).clone();
    }

    private static void collect(Class<?> c, Set<Class<?>> result) {
        for (Class<?> itf : c.getInterfaces()) {
            if (result.add(itf)) {
                collect(itf, result);
            }
        }
    }
}
