/*
 * Names shared by the proxy generator, its dispatcher and the member lookups. They cover the
 * generated field and accessor names, the suffix that marks a generated class, and the prefix of
 * methods that reach the Java superclass implementation.
 */
package kd.sdk.kingscript.proxy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ProxyConst {

    /**
     * Methods with these names are never turned into script-dispatched or super$ methods.
     */
    public static final Set<String> OBJECT_METHODS = new HashSet<>(Arrays.asList("toString", "hashCode", "equals", "getClass", "notify", "notifyAll", "wait"));
    /**
     * Every generated class name ends with this suffix, and lookups use it to recognise adapters.
     */
    public static final String ADAPTER_SUFFIX = "$$Adapter";
    /**
     * Prepended to a method name to form the method that calls the superclass's own
     * implementation.
     */
    public static final String SUPER_PREFIX = "super$";
    public static final String MEMBERS_IDENTITY = "$$members";
    public static final String SET_MEMBERS_IDENTITY = "$$setMembers";
    public static final String GET_MEMBERS_IDENTITY = "$$getMembers";
    public static final String INSTANCE_IDENTITY = "$$instance";
    public static final String SET_INSTANCE_IDENTITY = "$$setInstance";
    public static final String GET_INSTANCE_IDENTITY = "$$getInstance";
    /**
     * Joins interface simple names inside generated class names.
     */
    public static final String METHOD_SPLIT = "_";
}
