/*
 * Generates and caches subclasses that let script objects implement or override Java types. Each
 * class is built in a fixed order: the interfaces are added; public superclass methods get super$
 * bridges, plus script stubs when abstract; protected methods are exposed publicly; two private
 * fields with accessors hold the member-name set and the script instance; and a catch-all
 * interceptor sends the remaining overridable methods to ProxyDispatcher. Results are cached per
 * superclass and sorted interface set, with a per-key lock so each class is built once.
 */
package kd.sdk.kingscript.proxy;

import static net.bytebuddy.matcher.ElementMatchers.isConstructor;
import static net.bytebuddy.matcher.ElementMatchers.isDeclaredBy;
import static net.bytebuddy.matcher.ElementMatchers.isFinal;
import static net.bytebuddy.matcher.ElementMatchers.isProtected;
import static net.bytebuddy.matcher.ElementMatchers.isPublic;
import static net.bytebuddy.matcher.ElementMatchers.isStatic;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.FieldAccessor;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.jar.asm.Opcodes;

public class ProxyFactory {
    /**
     * Cache of generated classes keyed by requested superclass and sorted interface set. Entries
     * are never removed.
     */
    private static final Map<ProxyKey, Class<?>> proxyMap = new ConcurrentHashMap<>(16);
    /**
     * One monitor per key, so builds for different keys do not block each other.
     */
    private static final ConcurrentHashMap<ProxyKey, Object> proxyLocks = new ConcurrentHashMap<>(16);

    /**
     * Example: superclass Foo with interfaces a.Bar and b.Baz gives the ProxyFactory class name
     * followed by "Foo_Bar_Baz$$Adapter". Only simple names are used, in the sorted set's order.
     */
    private static String getClsName(Class<?> superClass, Set<Class<?>> its) {
        StringBuilder sb = new StringBuilder();
        sb.append(ProxyFactory.class.getName());
        if (superClass != null) {
            sb.append(superClass.getSimpleName());
        }
        its.forEach(it ->sb.append(ProxyConst.METHOD_SPLIT).append(it.getSimpleName()));
        sb.append(ProxyConst.ADAPTER_SUFFIX);
        return sb.toString();
    }

    private static Set<Class<?>> sortInterfaces(List<Class<?>> its) {
        // Sorting by full name makes the same interfaces in any order give the same key and class
        // name. Duplicates collapse.
        Set<Class<?>> interfaces = new TreeSet<>(Comparator.comparing(Class::getName)); // sort to make class name
        if (its != null) {
            interfaces.addAll(its);
        }
        return interfaces;
    }

    // NOTE：If cls is a class, it can't be decorated with final.
    public static <T> Class<? extends T> createProxy(Class<T> cls, List<Class<?>> its) {
        // A null class falls back to the empty default class as the superclass. The key, however,
        // keeps the null, so a null request and an explicit ProxyEmptyClass request are cached
        // separately.
        Class<T> superClass = cls != null ? cls : (Class<T>) ProxyEmptyClass.class;
        Set<Class<?>> interfaces = sortInterfaces(its);
        ProxyKey key = new ProxyKey(cls, interfaces);
        // The lock-free read serves the common case where the class already exists.
        Class<?> cached = proxyMap.get(key);
        if (cached != null) {
            return (Class<? extends T>) cached;
        }
        Object lock = proxyLocks.computeIfAbsent(key, k -> new Object());
        // Generate proxy class by super class and interfaces
        synchronized (lock) {
            // Checked again under the lock, because another thread may have finished the build
            // while this one waited.
            cached = proxyMap.get(key);
            if (cached != null) {
                return (Class<? extends T>) cached;
            }
            // The raw list, not the sorted set, is what gets implemented. The set is used only for
            // the name and the key.
            Class<? extends T> generated = generateProxyClass(superClass, its, interfaces);
            proxyMap.put(key, generated);
            return generated;
        }
    }

    private static <T> Class<? extends T> generateProxyClass(Class<T> superClass, List<Class<?>> its, Set<Class<?>> interfaces) {
        ByteBuddy bb = new ByteBuddy();
        String clsName = getClsName(superClass, interfaces);
        DynamicType.Builder<T> builder = bb.subclass(superClass).name(clsName);
        if (its != null && !its.isEmpty()) {
            builder = builder.implement(its);
        }
        // The order matters: the super$ bridges and accessors are defined before buildInterceptor,
        // whose matcher then leaves them out by name.
        builder = buildMethod(superClass, builder);
        builder = buildDeclaredMethod(superClass, builder);
        builder = buildMember(builder);
        builder = buildInstance(builder);
        builder = buildInterceptor(builder);
        ClassLoader classLoader = superClass.getClassLoader();
        // A superclass from the bootstrap loader reports a null loader, so the factory's own
        // loader is used in its place.
        if (null == classLoader) {
            classLoader = ProxyFactory.class.getClassLoader();
        }
        // WRAPPER loads the class into a new child loader of the chosen loader.
        return builder.make()
                .load(classLoader, ClassLoadingStrategy.Default.WRAPPER)
                .getLoaded();
    }

    private static <T> DynamicType.Builder<T> buildMethod(Class<?> clz, DynamicType.Builder<T> builder) {
        // getMethods returns only public methods, inherited ones included. Protected ones are
        // handled in buildDeclaredMethod.
        Method[] methods = clz.getMethods();// obtain public methods
        for (Method method : methods) {
            // interface is public & abstract, need to generate method
            if (Modifier.isStatic(method.getModifiers())
                    || !Modifier.isPublic(method.getModifiers())
                    || ProxyConst.OBJECT_METHODS.contains(method.getName())
                    || method.isBridge()) {
                // Static, Object-named and bridge methods get neither a stub nor a super$ bridge.
                continue;
            }
            // For example, a public run() gets a companion super$run() with the same parameters.
            String superName = ProxyConst.SUPER_PREFIX + method.getName();
            if (Modifier.isAbstract(method.getModifiers())) {
                // generate ts method
                builder = builder
                        .defineMethod(method.getName(), method.getReturnType(), Opcodes.ACC_PUBLIC)
                        .withParameters(method.getParameterTypes())
                        .intercept(MethodDelegation.to(new ProxyDispatcher()));
                // generate java method
                builder = builder
                        .defineMethod(superName, method.getReturnType(), Opcodes.ACC_PUBLIC)
                        .withParameters(method.getParameterTypes())
                        .intercept(MethodDelegation.to(new ProxyDispatcher()));
            } else {
                // Concrete methods keep their Java body reachable through super$name, which calls
                // the superclass method with the same arguments.
                builder = builder
                        .defineMethod(superName, method.getReturnType(), Opcodes.ACC_PUBLIC)
                        .withParameters(method.getParameterTypes())
                        .intercept(MethodCall.invoke(method).onSuper().withAllArguments());
            }
        }
        return builder;
    }

    private static <T> DynamicType.Builder<T> buildDeclaredMethod(Class<?> clz, DynamicType.Builder<T> builder) {
        // The walk starts at the given class itself and moves up one superclass per pass until it
        // reaches Object.
        Class<?> superClz = clz;
        // Signatures already defined: the public methods (buildMethod), then the lowest declaration of each.
        Set<String> defined = new HashSet<>();
        // The set is pre-filled with public signatures, so a protected method that is also public
        // through an override is not defined a second time.
        for (Method method : clz.getMethods()) {
            defined.add(method.getName() + Arrays.toString(method.getParameterTypes()));
        }
        while (!superClz.equals(Object.class)) {
            Method[] methods = superClz.getDeclaredMethods();// obtain protected method
            for (Method method : methods) {
                // The add happens before the final and protected checks, so the lowest declaration
                // of a signature claims it even when skipped. Example: if B extends A and both
                // declare protected run(), B's is handled first and A's is skipped as already
                // seen.
                if (Modifier.isStatic(method.getModifiers())
                        || !method.isBridge() && !defined.add(method.getName() + Arrays.toString(method.getParameterTypes()))
                        || Modifier.isFinal(method.getModifiers())
                        || !Modifier.isProtected(method.getModifiers())
                        || method.isBridge()) {
                    continue;
                }
                // An abstract protected method has no body to call, so the new public method is
                // left to the dispatcher.
                if (Modifier.isAbstract(method.getModifiers())) {
                    // generate ts method
                    builder = builder
                            .defineMethod(method.getName(), method.getReturnType(), Opcodes.ACC_PUBLIC)
                            .withParameters(method.getParameterTypes())
                            .intercept(MethodDelegation.to(new ProxyDispatcher()));
                } else {
                    // generate ts method, that call java method
                    builder = builder
                            .defineMethod(method.getName(), method.getReturnType(), Opcodes.ACC_PUBLIC)
                            .withParameters(method.getParameterTypes())
                            .intercept(MethodCall.invoke(method).onSuper().withAllArguments());
                    // generate java method
                    String superName = ProxyConst.SUPER_PREFIX + method.getName();
                    // The exposed method and its super$ twin both call the superclass version
                    // directly.
                    builder = builder
                            .defineMethod(superName, method.getReturnType(), Opcodes.ACC_PUBLIC)
                            .withParameters(method.getParameterTypes())
                            .intercept(MethodCall.invoke(method).onSuper().withAllArguments());
                }
            }
            // Moving to the superclass lets inherited protected methods be exposed as well, until
            // Object ends the loop.
            superClz = superClz.getSuperclass();
        }
        return builder;
    }

    private static <T> DynamicType.Builder<T> buildMember(DynamicType.Builder<T> builder) {
        // The private field is what ProxyDispatcher reads via @FieldValue. The public getter and
        // setter let outside code fill it and read it back by reflection.
        return builder
                .defineField(ProxyConst.MEMBERS_IDENTITY, Set.class, Opcodes.ACC_PRIVATE)
                .defineMethod(ProxyConst.GET_MEMBERS_IDENTITY, Set.class, Opcodes.ACC_PUBLIC)
                .intercept(FieldAccessor.ofField(ProxyConst.MEMBERS_IDENTITY))
                .defineMethod(ProxyConst.SET_MEMBERS_IDENTITY, void.class, Opcodes.ACC_PUBLIC)
                .withParameters(Set.class)
                .intercept(FieldAccessor.ofField(ProxyConst.MEMBERS_IDENTITY));
    }

    private static <T> DynamicType.Builder<T> buildInstance(DynamicType.Builder<T> builder) {
        // Holds the script object that calls are sent to. While it is null, the dispatcher's
        // script branch would have nothing to invoke on.
        return builder
                .defineField(ProxyConst.INSTANCE_IDENTITY, Object.class, Opcodes.ACC_PRIVATE)
                .defineMethod(ProxyConst.GET_INSTANCE_IDENTITY, Object.class, Opcodes.ACC_PUBLIC)
                .intercept(FieldAccessor.ofField(ProxyConst.INSTANCE_IDENTITY))
                .defineMethod(ProxyConst.SET_INSTANCE_IDENTITY, void.class, Opcodes.ACC_PUBLIC)
                .withParameters(Object.class)
                .intercept(FieldAccessor.ofField(ProxyConst.INSTANCE_IDENTITY));
    }

    private static <T> DynamicType.Builder<T> buildInterceptor(DynamicType.Builder<T> builder) {
        // Catches every remaining public or protected, non-final, non-static method not declared
        // by Object, including abstract methods inherited from the added interfaces. Constructors
        // are excluded.
        return builder
                .method(
                        (not(isDeclaredBy(Object.class))
                                .and(not(isConstructor()))
                                .and(not(isFinal()))
                                .and(not(isStatic()))
                                .and(isPublic().or(isProtected()))
                                .and(not(nameStartsWith(ProxyConst.SUPER_PREFIX)))
                                .and(not(named(ProxyConst.GET_MEMBERS_IDENTITY)))
                                .and(not(named(ProxyConst.SET_MEMBERS_IDENTITY)))
                                .and(not(named(ProxyConst.GET_INSTANCE_IDENTITY)))
                                .and(not(named(ProxyConst.SET_INSTANCE_IDENTITY)))))
                .intercept(MethodDelegation.to(new ProxyDispatcher()));
    }

    /**
     * Cache key. It uses the requested class, possibly null, together with the sorted interface
     * set.
     */
    private static class ProxyKey {
        private final Class<?> superClass;
        private final Set<Class<?>> interfaces;

        public ProxyKey(Class<?> superClass, Set<Class<?>> its) {
            this.superClass = superClass;
            this.interfaces = its;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ProxyKey proxyKey = (ProxyKey) o;
            // Objects.equals accepts a null superclass. The interface sets compare by content.
            return Objects.equals(superClass, proxyKey.superClass) && Objects.equals(interfaces, proxyKey.interfaces);
        }

        @Override
        public int hashCode() {
            // Consistent with equals, so equal keys land in the same map bucket.
            return Objects.hash(superClass, interfaces);
        }
    }
}
