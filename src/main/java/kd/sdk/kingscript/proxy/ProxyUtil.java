package kd.sdk.kingscript.proxy;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProxyUtil {

    private static final Map<Class<?>, Set<String>> namesMap = new ConcurrentHashMap<>();

    /**
     * The method name of the Java top class was obtained through reflection
     *
     * @param clz top class
     * @return Method name
     */
    public static Set<String> getMethodKeys(Class<?> clz) {
        Class<?> keyClz = clz == null ? ProxyEmptyClass.class : clz;
        // Mirrors the names buildMethod and buildDeclaredMethod override, as names only, so
        // overloads collapse. The unmodifiable set is shared by all callers of that class.
        return namesMap.computeIfAbsent(keyClz, x -> {
            Set<String> set = new HashSet<>();
            Method[] methods = x.getMethods();// obtain public methods
            for (Method method : methods) {
                if (Modifier.isStatic(method.getModifiers())
                        || !Modifier.isPublic(method.getModifiers())
                        || ProxyConst.OBJECT_METHODS.contains(method.getName())
                        || method.isBridge()) {
                    continue;
                }
                set.add(method.getName());
            }
            Class<?> superClz = x;
            // An interface has no superclass: the walk ends at null as well as at Object.
            while (superClz != null && !superClz.equals(Object.class)) {
                Method[] superMethods = superClz.getDeclaredMethods();// obtain protected method
                for (Method method : superMethods) {
                    if (Modifier.isStatic(method.getModifiers())
                            || Modifier.isFinal(method.getModifiers())
                            || !Modifier.isProtected(method.getModifiers())
                            || method.isBridge()) {
                        continue;
                    }
                    set.add(method.getName());
                }
                superClz = superClz.getSuperclass();
            }
            return Collections.unmodifiableSet(set);
        });
    }


    /**
     * Determines whether there are members in the Java object to be interpreted with the specified identifier.
     *
     * @param hostObj
     * @param identifier
     * @return If the value of hasMembers returned is TRUE, the context will apply getMember for this object to retrieve a member with the specified identifier.
     */
    public static boolean hasMember(Object hostObj, String identifier) {
        // Answers true only for generated proxies whose $$members set contains the identifier, and
        // only while proxies are enabled. A null member set gives false. Reflection failures are
        // rethrown unchecked.
        if (ProxyConfig.isProxyEnable()) {
            Set<String> members = null;
            if (hostObj.getClass().getName().endsWith(ProxyConst.ADAPTER_SUFFIX)) {
                try {
                    members = (Set<String>) hostObj.getClass().getMethod(ProxyConst.GET_MEMBERS_IDENTITY).invoke(hostObj);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            if (null != members) {
                return members.contains(identifier);
            }
        }
        return false;
    }


    public static Set<String> getMemberKeys(Object hostObj) {
        if (ProxyConfig.isProxyEnable() && hostObj.getClass().getName().endsWith(ProxyConst.ADAPTER_SUFFIX)) {
            try {
                // Returns the set stored through $$setMembers, or null if none was set.
                return (Set<String>) hostObj.getClass().getMethod(ProxyConst.GET_MEMBERS_IDENTITY).invoke(hostObj);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Any other object, or proxies disabled, gives a new empty set.
        return new HashSet<>();
    }

    /**
     * Returns the member of the Java object to be interpreted with the specified identifier.
     *
     * @param hostObj
     * @param identifier
     * @return The value of the returned member can be any Java object, including null.
     */
    public static Object getMember(Object hostObj, String identifier) {
        if (ProxyConfig.isProxyEnable()) {
            Map<String, Object> instance = null;
            if (hostObj.getClass().getName().endsWith(ProxyConst.ADAPTER_SUFFIX)) {
                try {
                    // $$instance must be a Map here. Any other type fails the cast inside the try
                    // and is rethrown wrapped.
                    instance = (Map<String, Object>) hostObj.getClass().getMethod(ProxyConst.GET_INSTANCE_IDENTITY).invoke(hostObj);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            if (null != instance && instance.containsKey(identifier)) {
                return instance.get(identifier);
            }
        }
        // null means absent, disabled or not a proxy, as well as a stored null value.
        return null;
    }
}
