/*
 * Wraps a GraalVM polyglot Value as a ScriptValue. Member reads consult the JS value first and,
 * when the value holds a host object, fall back to or merge in members found through ProxyUtil.
 * Writes and removals go only to the JS value. Arguments to script functions are converted with
 * Types.java2js and results are wrapped again, while values going out to Java pass through
 * Types.js2java. Any failure during execution is rethrown through ScriptException.wrap.
 */
package kd.sdk.kingscript.types;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.proxy.ProxyUtil;

import org.graalvm.polyglot.Value;

public final class ScriptValueImpl implements ScriptValue {

    /**
     * 创建 ScriptValue 对象
     * <p>
     * 由于底层是包装的 Value 所以性能可能和直接使用 Value 差点，尤其是转成 java 时（由于需要另外包装）。<br/>
     * 因此对于性能要求高的场景，请使用 Value
     * </p>
     *
     * @param value Value
     * @return ScriptValue
     */
    public static ScriptValue create(Value value) {
        // A null Value gives null rather than a wrapper, so callers chaining on the result must
        // check for null.
        return value == null ? null : new ScriptValueImpl(value);
    }

    /**
     * 创建 ScriptValue 对象
     *
     * @param value 可能是 ScriptValue/Value/Java value
     */
    public static ScriptValue asScriptValue(Object value) {
        if (value == null) {
            return null;
        }
        // An existing ScriptValue is returned as is, a raw Value is wrapped directly, and any
        // other Java object is first turned into a Value by Value.asValue.
        if (value instanceof ScriptValue) {
            return (ScriptValue) value;
        }
        if (value instanceof Value) {
            return new ScriptValueImpl((Value) value);
        }
        return new ScriptValueImpl(Value.asValue(value));
    }

    /**
     * Shared array passed to the script when the varargs array itself is null.
     */
    private static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * 运行时的 JS Value
     */
    private final Value jsValue;

    private ScriptValueImpl(Value jsValue) {
        this.jsValue = jsValue;
    }


    public Object getJsValue() {
        return jsValue;
    }

    @Override
    public Map<String, Object> toMap() {
        Set<String> keys = jsValue.getMemberKeys();
        // 需要保证 members 都被获取
        Map<String, Object> map = new HashMap<>((int) (keys.size() / 0.75));
        // The capacity above is keys.size() / 0.75, so the map fills without resizing under the
        // default load factor; for example, 6 keys give capacity 8 and threshold 6.
        for (String key : keys) {
            map.put(key, jsValue.getMember(key));
        }
        // Host keys are written after the JS keys, so a key that both sides report ends up holding
        // the ProxyUtil value.
        if (jsValue.isHostObject()) {
            Object hostObject = jsValue.asHostObject();
            Set<String> newKeys = ProxyUtil.getMemberKeys(hostObject);
            for (String key : newKeys) {
                map.put(key, ProxyUtil.getMember(hostObject, key));
            }
        }
        return map;
    }

    /**
     * 通过对象名获取对应的脚本对象
     * <p>
     * 警告:返回值会被包装为ScriptValue。如果想要使用Value，请用getJsValue()获取的Value的getMember()
     * </p>
     * <pre>
     *      Value value = (Value) scriptValue.getJsValue();
     *      Value member = value.getMember("field1");
     *      member.asInt();
     * </pre>
     *
     * @param identifier 变量名
     * @return 脚本对象
     */
    @Override
    public ScriptValue getMember(String identifier) {
        // An absent member is null (a module namespace answers undefined for it); only then is the
        // host object consulted.
        ScriptValue value = jsValue.hasMember(identifier) ? create(jsValue.getMember(identifier)) : null;
        // Runs only when the JS lookup produced nothing; the host member is wrapped through
        // Value.asValue so that both paths return the same wrapper type.
        if (value == null && jsValue.isHostObject()) {
            value = create(Value.asValue(ProxyUtil.getMember(jsValue.asHostObject(), identifier)));
        }
        return value;
    }

    @Override
    public boolean hasMembers() {
        return jsValue.hasMembers();
    }

    @Override
    public Set<String> getMemberKeys() {
        Set<String> keys = jsValue.getMemberKeys();
        if (jsValue.isHostObject()) {
            // 合并 host 对象的 key
            Set<String> newKeys = new HashSet<>(keys);
            newKeys.addAll(ProxyUtil.getMemberKeys(jsValue.asHostObject()));
            return newKeys;
        } else {
            return keys;
        }
    }

    @Override
    public boolean hasMember(String identifier) {
        boolean hasMember = jsValue.hasMember(identifier);
        // ProxyUtil is asked only when the JS value lacks the member and it holds a host object.
        if (!hasMember && jsValue.isHostObject()) {
            hasMember = ProxyUtil.hasMember(jsValue.asHostObject(), identifier);
        }
        return hasMember;
    }

    @Override
    public void putMember(String identifier, Object value) {
        // Unlike reads, writes touch only the JS value, never host members through ProxyUtil.
        jsValue.putMember(identifier, value);
    }

    @Override
    public boolean removeMember(String identifier) {
        return jsValue.removeMember(identifier);
    }

    @Override
    public boolean canExecute() {
        return jsValue.canExecute();
    }

    @Override
    public ScriptValue execute(Object... arguments)  {
        // Catching Throwable means conversion errors and script errors alike surface as the
        // exception that ScriptException.wrap produces.
        try {
            return create(jsValue.execute(java2js(arguments)));
        } catch (Throwable e) {
            throw ScriptException.wrap(e);
        }
    }

    @Override
    public void executeVoid(Object... arguments) {
        try {
            jsValue.executeVoid(java2js(arguments));
        } catch (Throwable e) {
            throw ScriptException.wrap(e);
        }
    }

    /**
     * Each argument is converted on its own by Types.java2js into a new array; the caller's array
     * is left unchanged.
     */
    private Object[] java2js(Object... arguments) {
        if (arguments == null) {
            return EMPTY_ARGS;
        }
        Object[] ret = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            ret[i] = Types.java2js(arguments[i]);
        }
        return ret;
    }

    //region as

    @Override
    public <T> T as(Class<T> targetType) {
        // Delegates straight to Value.as, without the Types.js2java conversion that asJavaObject
        // and asArray apply.
        return jsValue.as(targetType);
    }

    @Override
    public Object asJavaObject() {
        return Types.js2java(jsValue);
    }

    @Override
    public Object[] asArray() {
        // The array size is narrowed to int, and each element is converted separately through
        // Types.js2java.
        int n = (int) jsValue.getArraySize();
        Object[] ret = new Object[n];
        for (int i = 0; i < n; i++) {
            ret[i] = Types.js2java(jsValue.getArrayElement(i));
        }
        return ret;
    }

    @Override
    public boolean isBoolean() {
        return jsValue.isBoolean();
    }

    @Override
    public boolean asBoolean() {
        return jsValue.asBoolean();
    }
    //endregion
}
