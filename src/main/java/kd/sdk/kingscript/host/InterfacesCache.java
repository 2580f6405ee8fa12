/*
 * Computes a class's full interface list once through commons-lang and caches it per class with
 * ClassValue.
 */
package kd.sdk.kingscript.host;

import java.util.List;

import org.apache.commons.lang3.ClassUtils;

/**
 * Every interface of a class and its superclasses, super-interfaces included, without duplicates;
 * cached per class.
 */
public final class InterfacesCache {

    private static final ClassValue<Class<?>[]> cache = new ClassValue<Class<?>[]>() {
        @Override
        protected Class<?>[] computeValue(Class<?> type) {
            List<Class<?>> interfaces = ClassUtils.getAllInterfaces(type);
            return interfaces.toArray(new Class<?>[0]);
        }
    };

    private InterfacesCache() {
    }

    /**
     * Never null; a fresh copy per call.
     */
    public static Class<?>[] getAllInterfaces(Class<?> cls) {
        if (cls == null) {
            // A null class yields an empty array instead of an exception.
            return new Class<?>[0];
        }
        // Cloned so a caller cannot alter the cached array.
        return cache.get(cls).clone();
    }
}
