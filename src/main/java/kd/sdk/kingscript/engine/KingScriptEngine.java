package kd.sdk.kingscript.engine;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.listener.EngineListener;
import kd.sdk.kingscript.test.KSUnitTestResult;

/**
 * JS 脚本引擎.
 */
public interface KingScriptEngine extends AutoCloseable {
    /**
     * 创建脚本引擎.
     *
     * @return 脚本引擎
     */
    static KingScriptEngine create() {
        // Each call builds a new engine; the initializer-less form uses the implementation's
        // default initialization.
        return KingScriptEngineImpl.create();
    }

    /**
     * 创建脚本引擎.
     *
     * @return 脚本引擎
     */
    static KingScriptEngine create(ScriptInitializer initializer) {
        // The initializer is handed to the implementation unchanged; what it may be null for is
        // decided there.
        return KingScriptEngineImpl.create(initializer);
    }

    /**
     * 获取当前的脚本引擎实例.
     *
     * @return 当前的脚本引擎
     */
    static KingScriptEngine getCurrent() {
        // This is null when no engine implementation is current, e.g. before enter() or after
        // leave().
        KingScriptEngineImpl impl = KingScriptEngineImpl.getCurrentEngineImpl();
        // The top wrapper is returned rather than the implementation, so callers see the outermost
        // wrapped engine.
        return impl == null ? null : impl.getTopWrapper();
    }

    /**
     * 将脚本引擎设置为当前(脚本引擎).
     */
    void enter();

    /**
     * 重置当前(脚本引擎).
     */
    void leave();

    /**
     * 脚本引擎绑定的变量缓存.
     *
     * @return ScriptBindings
     */
    ScriptBindings getBindings();

    /**
     * 加载脚本代码.
     *
     * @param moduleName 模块名称
     * @return 脚本代码
     */
    String load(String moduleName);

    /**
     * 按版本加载脚本代码.
     *
     * @param moduleVersion 模块名称
     * @return 脚本代码
     */
    JSONObject loadWithVersion(String moduleVersion);

    /**
     * 将typescript代码转为javascript.
     *
     * @param js 代码
     * @return 结果
     */
    String ts2js(String js);

    /**
     * 执行 JavaScript 脚本.
     *
     * @param js 脚本代码
     * @return 运行的结果
     */
    Object evalJavaScript(String js);

    /**
     * 运行脚本.
     *
     * @param ts 原始代码
     * @return 运行的结果
     */
    Object eval(String ts);

    /**
     * 根据脚本路径执行.
     *
     * @param moduleName 脚本路径
     * @return 脚本执行结果
     */
    Object evalPath(String moduleName);

    /**
     * 运行并加载
     *
     * @param moduleName 模块名称
     * @return 读取结果
     */
    Object evalLib(String moduleName);

    /**
     * 列出模块中的类型.
     *
     * @param modulePaths 模块名称
     * @return Map
     */
    Map<String, List<String>> listModuleTypes(String... modulePaths);

    /**
     * 列出模块中的导出内容.
     *
     * @param modules 模块. 注意模块名示例: '@cosmic/lib/request'
     * @return 导出内容
     */
    ModuleExports listModuleExports(String... modules);

    /**
     * 添加引擎事件监听器.
     *
     * @param listener 监听器
     */
    void addListener(EngineListener listener);

    /**
     * remove listener.
     *
     * @see #addListener(EngineListener)
     */
    void removeListener(EngineListener listener);

    /**
     * 获取所有 Listener.
     *
     * @return Listener 列表
     */
    List<EngineListener> getListeners();

    /**
     * 脚本引擎是否关闭.
     *
     * @return 是否关闭
     */
    boolean isClosed();

    /**
     * 脚本引擎是否能够远程调试.
     *
     * @return 是否开启调试
     */
    boolean isDebuggable();

    /**
     * 脚本引擎远程调试开启, 在这里获取 debug url.
     *
     * @return debugUrl
     */
    String getDebugUrl();

    /**
     * 关闭脚本引擎.
     */
    @Override
    void close();

    /**
     * 尝试转换为其他类型.
     *
     * @param asType 类型
     * @return 目标类型对象
     */
    <T> T unwrap(Class<T> asType);

    /**
     * 执行指定单测.
     */
    KSUnitTestResult evalTest(String ts, String covPath);
}
