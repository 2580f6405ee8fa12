/*
 * Hands out per-thread cached java.lang.reflect.Proxy instances backed by PluginScriptProxy, one
 * per script path per thread. A cached proxy is reused until its handler reports the engine
 * closed, and is then rebuilt, which creates a new engine. A thread lifecycle listener registered
 * at class load force-clears a leftover cache when a task starts and, when it ends, clears the
 * cache and removes the thread-local. Clearing drops proxies but never closes their engines.
 */
package kd.sdk.kingscript.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

public final class ScriptProxyFactory {
    private static final Logger logger = Logs.getLogger();

    /**
     * ThreadLocal缓存持有者
     * 确保同一Task（同一线程）内同一脚本复用同一代理，引擎按需创建，关闭时不关闭引擎只清理缓存
     */
    private static class ProxyCacheHolder implements AutoCloseable {
        /** 代理缓存：key=scriptPath, value=proxy */
        private final Map<String, Object> cache = new HashMap<>();

        /**
         * 获取或创建代理
         * 若缓存代理的引擎已关闭(engine=null)，则重建代理
         */
        <T> T getOrCreateProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator) {
            // Each map is only touched by its own thread, because the holder lives in a
            // ThreadLocal.
            Object proxy = cache.get(scriptPath);

            // 检查缓存代理的引擎是否已被关闭(engine=null)，是则重建代理
            if (proxy != null) {
                // Entries are created only by this class as PluginScriptProxy-backed proxies, so
                // the handler is normally found.
                PluginScriptProxy handler = getHandler(proxy);
                if (handler != null && handler.isEngineClosed()) {
                    logger.debug("Cached proxy for {} is closed (engine=null), recreating", scriptPath);
                    cache.remove(scriptPath);
                    proxy = null;
                }
            }

            if (proxy != null) {
                // Unchecked cast: if T is not one of the host's interfaces, the ClassCastException
                // surfaces at the caller.
                return (T) proxy;
            }
            // The lambda runs only for an absent key. If the PluginScriptProxy constructor throws,
            // the exception propagates and nothing is cached for the path.
            return (T) cache.computeIfAbsent(scriptPath, key -> {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating new proxy for scriptPath: {}", scriptPath);
                }
                PluginScriptProxy proxyHandler = new PluginScriptProxy(key, autoDebugEngineCreator);
                // The proxy implements every interface of the host's Java class, and they must be
                // visible to the thread's context class loader.
                return Proxy.newProxyInstance(
                        Thread.currentThread().getContextClassLoader(),
                        proxyHandler.getInterfaces(),
                        proxyHandler);
            });
        }

        /**
         * 从代理中获取 PluginScriptProxy 处理器
         *
         * @param proxy 代理对象
         * @return PluginScriptProxy 处理器，null 表示不是代理类或不是 PluginScriptProxy 的实例
         */
        private PluginScriptProxy getHandler(Object proxy) {
            if (proxy == null || !Proxy.isProxyClass(proxy.getClass())) {
                return null;
            }
            InvocationHandler h = Proxy.getInvocationHandler(proxy);
            return h instanceof PluginScriptProxy ? (PluginScriptProxy) h : null;
        }

        /**
         * 关闭时只清理缓存，不关闭引擎
         * 引擎由 ScriptProxy.invoke() 在方法调用结束时根据方法声明的释放资源自动关闭
         */
        @Override
        public void close() {
            // Engines of the dropped proxies stay open unless invoke or a destroy/pageRelease call
            // already closed them.
            if (!cache.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cleaning {} cached proxies (without closing engines)", cache.size());
                }
                cache.clear();
            }
        }

        /**
         * 获取缓存大小
         */
        int size() {
            return cache.size();
        }
    }

    /**
     * ThreadLocal 代理缓存
     * 确保同一Task（同一线程）内同一脚本复用同一代理，引擎按需创建
     */
    private static final ThreadLocal<ProxyCacheHolder> proxyCache = ThreadLocal.withInitial(ProxyCacheHolder::new);

    static {
        // Task 结束时统一清理缓存
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {
            @Override
            public void start() {
                // start 时检查同一线程残留的非空缓存（上一任务未清理），记录并删除
                ProxyCacheHolder holder = proxyCache.get();
                // A non-empty cache at task start means the previous task's end hook did not clear
                // it.
                if (holder != null && holder.size() > 0) {
                    logger.warn("ProxyCache not cleaned from previous task (size={}), force cleaning", holder.size());
                    holder.close();
                }
            }

            @Override
            public void end() {
                ProxyCacheHolder holder = proxyCache.get();
                if (holder != null) {
                    try {
                        holder.close();
                    } finally {
                        // Removed in the finally block, so the thread-local is dropped even if
                        // close throws.
                        proxyCache.remove();
                    }

                }
            }
        }, 150);
    }

    /**
     * 获取/创建插件代理
     * 代理是否创建决定了引擎创建，引擎的关闭由 ScriptProxy.invoke() 根据方法声明的释放资源自动处理
     */
    public static <T> T createPluginProxy(String scriptPath, Function<String, KingScriptEngine> autoDebugEngineCreator){
        ProxyCacheHolder holder = proxyCache.get();
        // The first lookup for a path on this thread builds the handler and therefore creates and
        // evaluates a new engine.
        return holder.getOrCreateProxy(scriptPath, autoDebugEngineCreator);
    }
}
