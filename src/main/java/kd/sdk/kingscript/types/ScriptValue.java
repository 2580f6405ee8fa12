/*
 * Member access, calls and conversions on one script value, expressed only in ScriptValue and Java
 * types, so callers need no polyglot classes.
 */
package kd.sdk.kingscript.types;

import java.util.Map;
import java.util.Set;

/**
 * A script value seen from Java. Members and results come back wrapped as ScriptValue; the raw
 * polyglot Value is only on the implementation (ScriptValueImpl.getJsValue).
 */
public interface ScriptValue {

    Map<String, Object> toMap();

    /**
     * @return the member, or null when absent
     */
    ScriptValue getMember(String identifier);

    boolean hasMembers();

    Set<String> getMemberKeys();

    boolean hasMember(String identifier);

    void putMember(String identifier, Object value);

    boolean removeMember(String identifier);

    boolean canExecute();

    /**
     * execute returns the call's result as a ScriptValue; executeVoid makes the same call without
     * a result.
     */
    ScriptValue execute(Object... arguments);

    void executeVoid(Object... arguments);

    <T> T as(Class<T> targetType);

    /**
     * @see Types#js2java(org.graalvm.polyglot.Value)
     */
    Object asJavaObject();

    Object[] asArray();

    boolean isBoolean();

    boolean asBoolean();
}
