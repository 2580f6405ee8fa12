/*
 * Handles calls for plugin interfaces backed by a script's 'plugin' export. With no arguments,
 * hashCode, toString and getPluginName are answered locally. Other names are forwarded to the
 * script member of the same name. For destroy, destory, onReturnOperation and pageRelease, the
 * script method runs first and then the engine is closed and the host object dropped, which the
 * factory detects so that it rebuilds the proxy. On destroy the close is skipped while the
 * thread's thInvokeCount in ThreadTruck is above zero. Failures of registerListener, and any
 * failure once the engine is gone, return null instead of propagating.
 */
package kd.sdk.kingscript.host;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.thread.ThreadTruck;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.ScriptValue;

public class PluginScriptProxy extends ScriptProxy {

    public static final String SCRIPT_PLUGIN_EXPORT_NAME = "plugin";
    public static final String SCRIPT_TESTPLUGIN_EXPORT_NAME = "testPlugin";
    private static final String TH_INVOKE_COUNT = "thInvokeCount";
    /**
     * Arguments whose exact runtime class matches one of these names are dropped by
     * filterLoggableArguments; subclasses do not match.
     */
    private static List<String> blackClassNames = new ArrayList<>(3);
    static {
        blackClassNames.add("kd.bos.form.events.LoadCustomControlMetasArgs");
        blackClassNames.add("kd.bos.form.events.LoadWaterMarkInfoEventArgs");
        blackClassNames.add("kd.bos.form.events.PreOpenFormEventArgs");
    }

    public PluginScriptProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
        super(scriptPath, autoDebugEngineCreator);
    }

    @Override
    protected ScriptValue getHostObject() {
        try {
            ScriptValue plugin = engine.getBindings().getExport().getMember(SCRIPT_PLUGIN_EXPORT_NAME);
            if (plugin == null) {
                String msg = "Script plugin export member '" + SCRIPT_PLUGIN_EXPORT_NAME + "' is null, scriptPath: " + scriptPath;
                logger.error(msg);
                throw new ScriptException(msg);
            }
            return plugin;
        } catch (ScriptException e) {
            throw e;
        } catch (Throwable e) {
            String msg = e.getMessage() + ", " + scriptPath;
            // Listing member keys can itself fail, so the fallback appends the export's string
            // form.
            try {
                Set<String> memberKeys = engine.getBindings().getExport().getMemberKeys();
                msg += " export memberKeys: " + memberKeys;
            }
            catch (Throwable ex) {
                msg += " export ScriptValue: " + engine.getBindings().getExport();
            }
            logger.error(msg);
            throw new ScriptException(msg, e);
        }
    }

    @Override
    protected Object call(String name, Object[] args) throws Throwable{
        // engine is null after a close; then enter and leave are skipped and the call runs without
        // entering.
        if (engine != null){
            engine.enter();
        }
        try {
            switch (name) {
                case "hashCode":
                    if (args == null || args.length == 0) {
                        return hostObject.hashCode();
                    }
                    break;
                case "toString":
                    if (args == null || args.length == 0) {
                        return hostObject.toString();
                    }
                    break;
                case "getPluginName":
                    if (args == null || args.length == 0) {
                        // getPluginName falls back to the host object's Java class name only when
                        // scriptPath is null.
                        return scriptPath == null ? getPluginName() : scriptPath;
                    }
                    break;
                case "destroy":
                case "destory":
                case "onReturnOperation":
                    // 关闭引擎后不再调用
                    if(!isEngineClosed()){
                        doCall(name, args);
                        // The script's own handler runs before the close, because doCall needs
                        // both the host object and an open engine.
                        destroy();
                    }
                    return null;
                case "pageRelease":
                    // 关闭引擎后不再调用
                    if(!isEngineClosed()){
                        doCall(name, args);
                        // Unlike destroy, pageRelease closes the engine without checking the
                        // invoke count.
                        onPageRelease();
                    }
                    return null;
                default:
                    break;
            }
             return doCall(name, args);
        }catch (Throwable e) {
            // A failing registerListener is neither logged nor rethrown.
            if ("registerListener".equals(name)) {
                return null;
            }
            // After the engine has been closed, for example by destroy, errors yield null.
            if (engine == null) {
                return null;
            }
            String callInfo = getClass().getSimpleName() + " call " + name + " error.";
            logger.error(callInfo, e);
            throw e;
        } finally {
            // When destroy or pageRelease closed the engine in the try block, engine is null here
            // and leave is not called on the closed engine.
            if (engine != null){
                engine.leave();
            }
        }
    }

    private Object[] filterLoggableArguments(Object[] args) {
        if (args == null || args.length == 0) {
            return args;
        }
        List<Object> allowLoggerArgs = new ArrayList<>(args.length);
        for (Object arg : args) {
            if (!blackClassNames.contains(arg.getClass().getName())) {
                allowLoggerArgs.add(arg);
            }
        }
        return allowLoggerArgs.toArray();
    }

    private void destroy() {
        // 事件调用层级(thInvokeCount)大于0时不关闭引擎
        Object cnt = ThreadTruck.get(TH_INVOKE_COUNT);
        if (cnt instanceof Integer && (Integer) cnt > 0) {
            return;
        }
        callCloseEngine();
    }

    private void onPageRelease() {
        callCloseEngine();
    }

    private void callCloseEngine() {
        if (engine != null) {
            WeakReference<ScriptValue> ref = new WeakReference<>(hostObject);
            // Clearing hostObject makes isEngineClosed true, which makes the factory rebuild the
            // cached proxy on its next lookup.
            hostObject = null;
            closeEngine();
        }
    }

    private String getPluginName() {
        // Re-reads the export through getHostObject instead of using the field, so it needs an
        // open engine.
        return getHostObject().asJavaObject().getClass().getName();
    }
}
