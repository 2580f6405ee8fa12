package kd.sdk.kingscript.util;

import java.lang.reflect.Array;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks a public method by name from runtime argument values. Generic parameter types are always
 * collapsed to a raw Class before matching.
 */
public class GenericMethodResolver {

    /**
     * 在给定的 clazz 上，根据 methodName 和实参数组 args 尝试选择最佳方法。
     * 如果没有可用方法，返回 null；如果多个“最特定”且不可区分则抛异常。
     */
    public static Method findBestMethod(Class<?> clazz, String methodName, Object[] args) {
        // getMethods includes inherited public methods. The parameter count must equal args.length
        // exactly, so varargs are never expanded.
        List<Method> candidates = new ArrayList<>();
        for (Method m : clazz.getMethods()) {
            if (m.getName().equals(methodName) && !m.isBridge() &&
                    m.getParameterCount() == args.length) {
                candidates.add(m);
            }
        }
        if (candidates.isEmpty()) return null;

        // Candidates are folded pairwise in getMethods order. moreSpecific throws as soon as two
        // applicable methods cannot be ordered, even if a later candidate would beat both.
        Method best = null;
        outer:
        for (Method m : candidates) {
            Class<?>[] paramTypes = m.getParameterTypes();
            Type[] genericParamTypes = m.getGenericParameterTypes();
            // 检查每个参数是否兼容
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> expected = paramTypes[i];
                // A null argument matches any reference parameter, never a primitive.
                Class<?> actual = (args[i] == null) ? null : args[i].getClass();

                // Only a bare type variable such as T is resolved. List<T> or T[] parameters keep
                // their erased class from getParameterTypes.
                if (genericParamTypes[i] instanceof TypeVariable) {
                    // 解析泛型到 Class（collapse 到 raw class）
                    expected = resolveTypeVariable(genericParamTypes[i], m.getDeclaringClass(), clazz);
                }
                // A single incompatible argument drops the whole candidate.
                if (actual == null ? expected.isPrimitive() : !isCompatible(expected, actual)) {
                    continue outer;
                }
            }
            // 选择更“具体”的重载
            if (best == null) best = m;
            else best = moreSpecific(best, m);
        }
        // 若 best == null 则表示没有匹配；若出现歧义，moreSpecific 会抛异常
        return best;
    }

    /**
     * 解析一个 TypeVariable（或 Type）到 Class。
     * - declClass: 声明该方法的类（包含 TypeVariable 的类）
     * - actualClass: 运行时目标实例的类
     */
    public static Class<?> resolveTypeVariable(Type typeVar, Class<?> declClass, Class<?> actualClass) {
        // Method-level variables, as in <T> void f(T), are never in this map. They resolve to
        // their class bound or Object, as does a class variable whose declaring class is not
        // reached through a parameterized supertype.
        Map<TypeVariable<?>, Type> typeMap = buildTypeMapForClass(actualClass, declClass);
        ResolvedType resolvedType = resolveToResolvedType(typeVar, typeMap);
        return collapseToClass(resolvedType);
    }

    // 将 ResolvedType collapse 成一个 Class（尽量得到“最有用的” raw class）
    private static Class<?> collapseToClass(ResolvedType rt) {
        // A missing type is treated as Object.
        if (rt == null) return Object.class;
        if (rt.isWildcard) {
            // ? extends X -> X；其余情况返回 Object
            if (rt.wildcardExtends && !rt.args.isEmpty()) {
                return collapseToClass(rt.args.get(0));
            } else {
                return Object.class;
            }
        }
        // The array class is rebuilt from the collapsed component, so a String component gives
        // String[].class.
        if (rt.isArray) {
            Class<?> comp = collapseToClass(rt.componentType);
            return Array.newInstance(comp, 0).getClass();
        }
        if (rt.raw != null) return rt.raw;
        return Object.class;
    }

    /**
     * 将类型（Class, ParameterizedType, TypeVariable, GenericArrayType, WildcardType）
     * 转换为 ResolvedType，并通过 typeMap 替换 TypeVariable 为已绑定的类型（递归）。
     */
    public static ResolvedType resolveToResolvedType(Type type, Map<TypeVariable<?>, Type> typeMap) {
        // TypeVariable -> substitute
        while (type instanceof TypeVariable) {
            // Follows chains of bindings, for example T -> U -> Integer yields Integer. An unbound
            // variable stops the walk at its bound when that is a class, else at Object.
            Type mapped = typeMap.get(type);
            if (mapped == null) {
                // 无映射，返回 class 上界或 Object（raw）
                Type bound = ((TypeVariable<?>) type).getBounds()[0];
                return ResolvedType.ofClass(bound instanceof Class ? (Class<?>) bound : Object.class);
            } else {
                // 如果 mapped 本身还是 TypeVariable，继续向上替换
                type = mapped;
            }
        }

        if (type instanceof Class) {
            Class<?> cls = (Class<?>) type;
            if (cls.isArray()) {
                ResolvedType comp = resolveToResolvedType(cls.getComponentType(), typeMap);
                return ResolvedType.arrayOf(comp);
            } else {
                return ResolvedType.ofClass(cls);
            }
        } else if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type raw = pt.getRawType();
            // If the raw type is not a Class, Object is used so the result is always a usable
            // Class.
            Class<?> rawClass = (raw instanceof Class) ? (Class<?>) raw : Object.class;
            Type[] targs = pt.getActualTypeArguments();
            List<ResolvedType> args = new ArrayList<>(targs.length);
            for (Type ta : targs) {
                if (ta instanceof WildcardType) {
                    // 保留 wildcard，递归解析其上界为 ResolvedType
                    WildcardType wt = (WildcardType) ta;
                    Type[] upp = wt.getUpperBounds();
                    // "? super X" also reports Object as its upper bound, so a lower bound is looked
                    // at first.
                    if (upp != null && upp.length > 0 && wt.getLowerBounds().length == 0) {
                        ResolvedType bound = resolveToResolvedType(upp[0], typeMap);
                        args.add(ResolvedType.wildcard(true, bound)); // ? extends bound
                    } else {
                        Type[] low = wt.getLowerBounds();
                        if (low != null && low.length > 0) {
                            ResolvedType bound = resolveToResolvedType(low[0], typeMap);
                            args.add(ResolvedType.wildcard(false, bound)); // ? super bound
                        } else {
                            args.add(ResolvedType.wildcard(true, ResolvedType.ofClass(Object.class)));
                        }
                    }
                } else {
                    args.add(resolveToResolvedType(ta, typeMap));
                }
            }
            return ResolvedType.parameterized(rawClass, args);
        } else if (type instanceof GenericArrayType) {
            GenericArrayType gat = (GenericArrayType) type;
            ResolvedType comp = resolveToResolvedType(gat.getGenericComponentType(), typeMap);
            return ResolvedType.arrayOf(comp);
        } else if (type instanceof WildcardType) {
            WildcardType wt = (WildcardType) type;
            // 直接暴露为 wildcard 类型的 ResolvedType
            Type[] upp = wt.getUpperBounds();
            if (upp != null && upp.length > 0 && wt.getLowerBounds().length == 0) {
                return ResolvedType.wildcard(true, resolveToResolvedType(upp[0], typeMap));
            } else {
                Type[] low = wt.getLowerBounds();
                if (low != null && low.length > 0) {
                    return ResolvedType.wildcard(false, resolveToResolvedType(low[0], typeMap));
                } else {
                    return ResolvedType.wildcard(true, ResolvedType.ofClass(Object.class));
                }
            }
        } else {
            // 兜底
            return ResolvedType.ofClass(Object.class);
        }
    }

    /**
     * 建立从 TypeVariable -> Type 的映射
     * 从 actualClass 开始沿超类链和接口搜索，找到第一个直接指向 targetClass 的 ParameterizedType（按值绑定）。
     * 否则递归向上继续。
     */
    private static Map<TypeVariable<?>, Type> buildTypeMapForClass(Class<?> actualClass,
                                                            Class<?> targetClass) {
        // The map is filled from actualClass upward and is empty when targetClass is never
        // reached.
        Map<TypeVariable<?>, Type> map = new HashMap<>();
        buildTypeMapRecursive(actualClass, map, targetClass);
        return map;
    }

    // 递归 helper：成功找到并填充 map 返回 true
    private static boolean buildTypeMapRecursive(Class<?> clazz,
                                          Map<TypeVariable<?>, Type> map,
                                          Class<?> targetClass) {
        // Stops at null (interfaces and primitives have no superclass) and at Object, which binds
        // nothing.
        if (clazz == null) return false;
        if (clazz == Object.class) return false;

        // 检查 superclass
        Type superType = clazz.getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) superType;
            Class<?> raw = (Class<?>) pt.getRawType();
            // Direct hit: for class A extends Base<String>, Base's T maps to String.
            if (raw == targetClass) {
                // 直接映射 actual args 到 target type parameters
                TypeVariable<?>[] vars = raw.getTypeParameters();
                Type[] actuals = pt.getActualTypeArguments();
                // A parameterized type has one actual argument per type parameter of its raw
                // class, so both arrays have the same length.
                for (int i = 0; i < vars.length; i++) map.put(vars[i], actuals[i]);
                return true;
            } else {
                // 如果 raw 的 superclass 链上能到 target，也需要建立 mapping（递归）
                if (buildTypeMapRecursive(raw, map, targetClass)) {
                    // 当 raw 链已经填充了 map（按 raw 的 type parameters 名字到下游别名），
                    // 我们还需要把 raw 的 type parameters 与当前 clazz 的 actual args 关联。
                    TypeVariable<?>[] vars = raw.getTypeParameters();
                    Type[] actuals = pt.getActualTypeArguments();
                    // Example: C extends B<Integer> and B<U> extends Base<U>. The deeper call
                    // binds Base.T -> U, this adds U -> Integer, and resolution follows T -> U ->
                    // Integer.
                    for (int i = 0; i < vars.length; i++) map.put(vars[i], actuals[i]);
                    return true;
                }
            }
        }

        // 否则，再向上（节点为 Class 的 superclass）
        if (superType instanceof Class) {
            // A non-generic superclass adds no bindings but is still searched through.
            if (buildTypeMapRecursive((Class<?>) superType, map, targetClass)) return true;
        }

        // 检查 generic interfaces（例如 MyLib implements Collection<String>）
        for (Type t : clazz.getGenericInterfaces()) {
            if (t instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) t;
                Class<?> raw = (Class<?>) pt.getRawType();
                if (raw == targetClass) {
                    TypeVariable<?>[] vars = raw.getTypeParameters();
                    Type[] actuals = pt.getActualTypeArguments();
                    for (int i = 0; i < vars.length; i++) map.put(vars[i], actuals[i]);
                    return true;
                } else {
                    if (buildTypeMapRecursive(raw, map, targetClass)) {
                        TypeVariable<?>[] vars = raw.getTypeParameters();
                        Type[] actuals = pt.getActualTypeArguments();
                        for (int i = 0; i < vars.length; i++) map.put(vars[i], actuals[i]);
                        return true;
                    }
                }
            } else if (t instanceof Class) {
                if (buildTypeMapRecursive((Class<?>) t, map, targetClass)) return true;
            }
        }

        return false;
    }

    // 辅助：判断 expected 是否兼容 actualClass（考虑原始类型与包装类型）
    private static boolean isCompatible(Class<?> expected, Class<?> actual) {
        // isAssignableFrom covers subclasses and interfaces but not boxing. A wrapper argument is
        // accepted here for the matching primitive only; widening such as Integer to long is not
        // accepted.
        if (expected.isAssignableFrom(actual)) return true;
        // 处理原生 <-> 包装转换（粗略）
        if ((expected == int.class && actual == Integer.class) ||
                (expected == long.class && actual == Long.class) ||
                (expected == boolean.class && actual == Boolean.class) ||
                (expected == double.class && actual == Double.class) ||
                (expected == float.class && actual == Float.class) ||
                (expected == char.class && actual == Character.class) ||
                (expected == byte.class && actual == Byte.class) ||
                (expected == short.class && actual == Short.class)) {
            return true;
        }
        return false;
    }

    // 选择更具体的方法（如果都能匹配）
    private static Method moreSpecific(Method a, Method b) {
        // Per position, b gains if its type is a subtype of a's, and a gains in the reverse case.
        // Mixed gains, or no gain between different types, throw. int and Integer are unrelated
        // to isAssignableFrom, so f(int) and f(Integer) throw.
        Class<?>[] A = a.getParameterTypes();
        Class<?>[] B = b.getParameterTypes();
        boolean aBetter = false, bBetter = false;
        for (int i = 0; i < A.length; i++) {
            if (A[i] == B[i]) continue;
            if (A[i].isAssignableFrom(B[i])) bBetter = true;
            if (B[i].isAssignableFrom(A[i])) aBetter = true;
        }
        if (aBetter && !bBetter) return a;
        if (bBetter && !aBetter) return b;
        // Identical parameter types (an override seen through two types): the narrower return
        // type wins.
        if (Arrays.equals(A, B)) return a.getReturnType().isAssignableFrom(b.getReturnType()) ? b : a;
        // 如果相等（都能匹配且无法区分），抛出异常
        throw new RuntimeException("Multiple applicable overloads found for method name " + a.getName());
    }

    /**
     * Resolved form of a reflective Type. For a wildcard, args holds exactly one bound and raw is
     * Object.
     */
    public static final class ResolvedType {
        public final Class<?> raw;                      // 可能是数组类型，也可能是原始类
        public final List<ResolvedType> args;           // 泛型参数
        public final boolean isWildcard;                // 是否为通配符 ? / ? extends / ? super
        public final boolean wildcardExtends;           // 若 wildcard，true 表示 ? extends ...，false 表示 ? super ...
        public final boolean isArray;
        public final ResolvedType componentType;        // 若 isArray，表示数组元素

        private ResolvedType(Class<?> raw, List<ResolvedType> args, boolean isWildcard, boolean wildcardExtends,
                             boolean isArray, ResolvedType componentType) {
            this.raw = raw;
            // The list is copied, so later changes to the caller's list do not show up here. Null
            // becomes empty.
            this.args = args == null ? new ArrayList<>() : new ArrayList<>(args);
            this.isWildcard = isWildcard;
            this.wildcardExtends = wildcardExtends;
            this.isArray = isArray;
            this.componentType = componentType;
        }

        public static ResolvedType ofClass(Class<?> c) {
            if (c.isArray()) {
                ResolvedType comp = ofClass(c.getComponentType());
                return new ResolvedType(c, new ArrayList<>(), false, false, true, comp);
            }
            return new ResolvedType(c, new ArrayList<>(), false, false, false, null);
        }

        public static ResolvedType parameterized(Class<?> raw, List<ResolvedType> args) {
            // componentType stays null even when raw is an array class, and toString checks for
            // that.
            return new ResolvedType(raw, args, false, false, raw.isArray(), null);
        }

        public static ResolvedType wildcard(boolean extendsBound, ResolvedType bound) {
            // bound 表示 extended 或 lower bound 的 ResolvedType
            return new ResolvedType(Object.class, Collections.singletonList(bound),
                    true, extendsBound, false, null);
        }

        public static ResolvedType arrayOf(ResolvedType comp) {
            // raw class: we keep raw as (comp.raw) array
            Class<?> arrayClass = Array.newInstance(comp.raw, 0).getClass();
            return new ResolvedType(arrayClass, new ArrayList<>(), false, false, true, comp);
        }

        @Override
        public String toString() {
            if (isWildcard) {
                // Every wildcard is built with exactly one bound, so get(0) exists.
                return wildcardExtends ? "? extends " + args.get(0) : "? super " + args.get(0);
            }
            if (isArray && componentType != null) {
                return componentType.toString() + "[]";
            }
            if (!args.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(raw.getSimpleName()).append("<");
                for (int i = 0; i < args.size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(args.get(i).toString());
                }
                sb.append(">");
                return sb.toString();
            }
            return raw.getSimpleName();
        }
    }
}
