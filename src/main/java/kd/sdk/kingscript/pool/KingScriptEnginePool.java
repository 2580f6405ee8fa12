/*
 * Keeps named pools of script engines in two registries, one for run pools and one for debug
 * pools, each created on first lookup by name. initialize builds the shared ScriptOptions and a
 * BabelTranspilerPool, warms initSize engines, and starts a cleaner. acquire returns, in order of
 * preference: the engine last released here if it is still free, the head of freeList, a newly
 * created engine while instanceCount is below maxSize, or an engine freed within the wait. release
 * clears the bindings and returns the engine to freeList, or closes and replaces it when it is due
 * for recreation. destroy closes every engine and removes the pool from its registry. Later
 * configuration changes can reset maxSize.
 */
package kd.sdk.kingscript.pool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.engine.ScriptInitializer;
import kd.sdk.kingscript.engine.ScriptOptions;
import kd.sdk.kingscript.engine.bindings.ClearConstContext;
import kd.sdk.kingscript.exception.EnginePoolNotReadyException;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.cost.Collector;
import kd.sdk.kingscript.thread.local.MockThreadLocal;
import kd.sdk.kingscript.transpiler.BabelTranspiler;
import kd.sdk.kingscript.types.function.Handler0;

import org.slf4j.Logger;

@SdkScriptBound("@cosmic/bos-script/reflect/Engine")
public final class KingScriptEnginePool {

    private static final Logger logger = Logs.getLogger();

    /**
     * Debug pools observe this key and run pools observe KINGSCRIPT_CONFIG_POOL_MAX_SIZE; both set
     * maxSize.
     */
    private static final String KINGSCRIPT_CONFIG_DEBUG_POOL_ACTIVE_SIZE = "kingscript.debug.pool.activeSize";

    private static final String KINGSCRIPT_CONFIG_POOL_MAX_SIZE = "kingscript.pool.maxSize";

    /**
     * Registry of run pools by name; destroyHandler removes an entry, so the next get under that
     * name builds a new pool.
     */
    private static final Map<String, KingScriptEnginePool> runPoolMap = new ConcurrentHashMap<>();

    private static final Map<String, KingScriptEnginePool> debugPoolMap = new ConcurrentHashMap<>();

    /**
     * 20 * 5 * 1010 = 101_000 ms in all; doAcquire splits it into 100 waits of 1010 ms each.
     */
    private final static long timeout = 20 * 5 * 1010;

    /**
     * 获取引擎池
     * Get the engine pool
     *
     * @return KingScriptEnginePool
     */
    public static KingScriptEnginePool get() {
        return get(CommonPoolNames.DEFAULT.name());
    }

    /**
     * 获取引擎池
     * Get the engine pool
     *
     * @return KingScriptEnginePool
     */
    public static KingScriptEnginePool getDebug() {
        return getDebug(CommonPoolNames.DEFAULT.name());
    }

    /**
     * 获取引擎池
     * Get the engine pool
     *
     * @param poolName
     * @return
     */
    public static KingScriptEnginePool get(String poolName) {
        // computeIfAbsent gives concurrent callers with one name the same pool, which stays
        // uninitialized until initialize or the first acquire.
        return runPoolMap.computeIfAbsent(poolName, k -> new KingScriptEnginePool(poolName, false, runPoolMap));
    }

    /**
     * 获取引擎池
     * Get the engine pool
     *
     * @param poolName
     * @return
     */
    public static KingScriptEnginePool getDebug(String poolName) {
        return debugPoolMap.computeIfAbsent(poolName, k -> new KingScriptEnginePool(poolName, true, debugPoolMap));
    }

    /**
     * 获取引擎池名称集
     * Gets the engine pool name set
     *
     * @param debug
     * @return Set<String>
     */
    public static Set<String> getNameSet(boolean debug) {
        // Returns a copy, so later registry changes do not show in it.
        return new HashSet<>(debug ? debugPoolMap.keySet() : runPoolMap.keySet());
    }

    /**
     * True only while initialize runs; acquire and destroy poll it to wait for the start-up to
     * finish.
     */
    private volatile boolean initializing = false;

    /**
     * compareAndSet on this admits one initialize at a time; it is cleared again by destroy or by
     * a failed start.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();

    private final AtomicBoolean destroyed = new AtomicBoolean();

    /**
     * Engines warmed at start, and the free engines clean keeps; release also uses it to decide
     * whether a recreated engine is replaced.
     */
    private int initSize = 4;

    /**
     * Upper bound for instanceCount, set by initialize and by the configuration observer.
     */
    private int maxSize = 100;

    /**
     * Engines created and not yet closed by clean, recreation or destroy; doAcquire reserves a
     * slot with compareAndSet before creating an engine.
     */
    private final AtomicInteger instanceCount = new AtomicInteger();

    private final LinkedList<KingScriptEngineProxy> freeList = new LinkedList<>();

    private final LinkedList<KingScriptEngineProxy> usingList = new LinkedList<>();

    private final MockThreadLocal<KingScriptEngineProxy> thLastFree = new MockThreadLocal<>();

    private KingScriptEnginePoolCleaner cleaner;

    private final boolean debug;
    private final String name;
    private final Handler0 destroyHandler;

    private boolean autoRecreate;

    /**
     * Idle limit in milliseconds for recreation, 72_720_000 ms, which is 20.2 hours; it is used
     * only when autoRecreate is on.
     */
    private long recreateAfterFreeTS = 72720000L;

    private ScriptOptions scriptOptions;

    private BabelTranspilerPool transpilerPool;

    private KingScriptEnginePool(String poolName, boolean debug,
                                 Map<String, KingScriptEnginePool> poolMap) {
        this.debug = debug;
        this.destroyHandler = () -> {
            poolMap.remove(poolName);
        };
        // Debug pools get a "(debug)" suffix, so "x" shows as "x(debug)".
        name = poolName + (debug ? "(debug)" : "");
        // 监听配置变化，外部可通过修改配置重设池最大值
        String configKey = debug ? KINGSCRIPT_CONFIG_DEBUG_POOL_ACTIVE_SIZE : KINGSCRIPT_CONFIG_POOL_MAX_SIZE;
        // A value of "50" sets maxSize to 50; "abc" is logged and leaves value at 0, and 0 or
        // below never changes maxSize.
        ConfigurationUtil.observeChange(configKey, (key, newValue) -> {
            // reset maxSize
            int value = 0;
            try {
                value = Integer.parseInt(newValue.toString());
            } catch (Exception ex) {
                logger.error("reset kingscript engine pool {} maxSize error,input value {},error msg {}.", configKey, newValue, ex);
            }
            if (value > 0) {
                maxSize = value;
            }
        });
    }

    /**
     * 是否已初始化
     * have been initialized
     *
     * @return
     */
    public boolean isInitialized() {
        return initialized.get();
    }

    /**
     * 初始化
     * Initialize the
     *
     * @param activeSize  active size
     * @param maxSize     max size
     * @param initializer
     */
    public void initialize(int activeSize, int maxSize, ScriptInitializer initializer) {
        initialize(activeSize, maxSize, initializer, false);
    }

    /**
     * 初始化
     * Initialize the
     *
     * @param activeSize    active size
     * @param maxSize       max size
     * @param initializer
     * @param autoRecreate
     */
    public void initialize(int activeSize, int maxSize, ScriptInitializer initializer, boolean autoRecreate) {
        initialize(activeSize, maxSize, initializer, autoRecreate, recreateAfterFreeTS);
    }

    /**
     * 初始化
     * Initialize the
     * @param initSize            init size
     * @param maxSize            max size
     * @param initializer
     * @param autoRecreate       auto recreate
     * @param recreateAfterFreeTS recreate after free ts
     */
    public void initialize(int initSize, int maxSize, ScriptInitializer initializer,
                    boolean autoRecreate, long recreateAfterFreeTS) {
        if (initialized.compareAndSet(false, true)) {
            // Clears a destroyed flag left by an earlier destroy, so a destroyed pool object can
            // start again.
            destroyed.set(false);
            initializing = true;
            try {
                // Clamps the warm size, so initSize 10 with maxSize 5 warms 5 engines.
                if (initSize > maxSize) {
                    initSize = maxSize;
                }
                this.initSize = initSize;
                this.maxSize = maxSize;
                this.autoRecreate = autoRecreate;
                this.recreateAfterFreeTS = recreateAfterFreeTS;
                // 创建模板engine
                scriptOptions = ScriptOptions.createDefault();
                if (initializer != null) {
                    initializer.initialize(scriptOptions);
                }
                scriptOptions.getDebugOptions().setEnabled(debug);
                // 初始化babel pool
                transpilerPool = new BabelTranspilerPool(() -> {
                    ScriptOptions transpilerScriptOptions  = ScriptOptions.createDefault();
                    for (LibModule libModule : scriptOptions.getLibModules()) {
                        transpilerScriptOptions.addModule(libModule);
                    }
                    return BabelTranspiler.create(transpilerScriptOptions);
                });

                int engineInitSize = initSize;
                long ts = System.currentTimeMillis();
                for (int i = 0; i < engineInitSize; i++) {
                    // acquire(false) skips the wait on initializing, which this same thread has
                    // set; the initialized check in doAcquire passes because the flag is already
                    // true, and each engine lands in usingList.
                    KingScriptEngineProxy engine = (KingScriptEngineProxy) acquire(false);
                    // initEngine true keeps the top wrapper of the warm engines, which release
                    // would otherwise clear.
                    onRelease(engine, true);
                }
                logger.info("Initialize kingscript engine instance,initSize " + engineInitSize + ",use "
                        + (System.currentTimeMillis() - ts) + "ms");
                // Moves the warmed engines straight to freeList, without the binding reset that
                // release does.
                freeList.addAll(usingList);
                usingList.clear();
                // Started only after the warm engines are in freeList.
                cleaner = new KingScriptEnginePoolCleaner(this);
                cleaner.start();
            } catch (RuntimeException | Error e) {
                // A failed start closes the engines it made and clears both flags, so acquire and
                // destroy do not wait for it and initialize can be called again.
                for (KingScriptEngineProxy engine : usingList) {
                    realClose(engine);
                }
                usingList.clear();
                instanceCount.set(0);
                if (transpilerPool != null) {
                    transpilerPool.destroy();
                }
                initialized.set(false);
                throw e;
            } finally {
                initializing = false;
            }
        } else {
            // A second call while the pool is initialized fails instead of rebuilding it.
            throw new ScriptException("Engine pool has initialized.");
        }
    }

    /**
     * 删除
     * destroy
     */
    public void destroy() {
        // Waits in 10 ms steps for a running initialize; an interrupt stops the wait and destroy
        // goes on.
        while (initializing) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Only the first destroy of an initialized pool does the work; later or concurrent calls
        // return without action.
        if (initialized.get() && destroyed.compareAndSet(false, true)) {
            logger.info("Destroy " + name);
            try {
                cleaner.terminate();
                cleaner = null;

                synchronized (freeList) {
                    for (KingScriptEngineProxy engine : freeList) {
                        realClose(engine);
                    }
                    freeList.clear();
                    // Wakes threads blocked in waitForRelease so they stop waiting.
                    freeList.notifyAll();
                }

                synchronized (usingList) {
                    for (KingScriptEngineProxy engine : usingList) {
                        realClose(engine);
                    }
                    usingList.clear();
                }

                transpilerPool.destroy();
                instanceCount.set(0);
                initialized.set(false);
                thLastFree.clearAll();
            } finally {
                // Runs even if closing an engine fails, so the pool always leaves its registry and
                // Collector.log is called.
                destroyHandler.accept();
                Collector.log();
            }
        }
    }

    /**
     * 清理,引擎池清理内部实例
     * the engine pool
     */
    void clean() {
        // Trims free engines above initSize, choosing among those the cleaner allows and closing
        // the least recently accessed first. With initSize 4, seven free engines and five
        // cleanable, cleanSize is 3, so the three oldest of the five are closed and instanceCount
        // drops by 3.
        if (!destroyed.get()) {
            synchronized (freeList) {
                if (freeList.size() > initSize) {
                    int cleanSize = freeList.size() - initSize;
                    List<KingScriptEngineProxy> cleanList = new ArrayList<>(cleanSize);
                    for (KingScriptEngineProxy engine : freeList) {
                        if (cleaner.canClean(engine)) {
                            cleanList.add(engine);
                        }
                    }
                    if (!cleanList.isEmpty()) {
                        if (cleanList.size() > cleanSize) {
                            // Sorting by last access is needed only when there are more candidates
                            // than cleanSize.
                            cleanList.sort((o1, o2) -> o1.getLastAccessTime() < o2.getLastAccessTime() ? -1 : 1);
                        }
                        int n = Math.min(cleanSize, cleanList.size());
                        for (int i = 0; i < n; i++) {
                            KingScriptEngineProxy engine = cleanList.get(i);
                            freeList.remove(engine);
                            realClose(engine);
                            instanceCount.decrementAndGet();
                        }
                    }
                }
            }
        }
    }

    private void realClose(KingScriptEngineProxy engine) {
        engine.getEngine().close();
    }

    private void checkDestroyed() {
        if (destroyed.get()) {
            throw new ScriptException("Engine pool has destroyed.");
        }
    }

    private final Object initLock = new Object();

    /**
     * Double-checked on initLock. If the pool is not ready, the ProjectInitializer class is loaded
     * by reflection and its static initialize is called with the kingscript.env.project property
     * ("" if unset). If the pool is still not initialized afterwards, this throws.
     */
    private void checkInitialized() {
        if (initialized.get()) {
            return;
        }
        synchronized (initLock) {
            if (!initialized.get()) {
                try {
                    Method initialize = Class.forName("kd.sdk.bos.launch.ProjectInitializer")
                            .getMethod("initialize", String.class, String[].class);
                    initialize.invoke(null, System.getProperty("kingscript.env.project", ""), null);
                } catch (Exception e) {
                    throw new ScriptException("Engine pool initialize failed", e);
                }
            }
        }

        if (!initialized.get()) {
            throw new ScriptException("Engine pool has not initialized.");
        }
    }

    public KingScriptEngine acquire() {
        return acquire(true);
    }

    /**
     * Retries until it returns a usable engine; an engine due for recreation is passed to release,
     * which closes or replaces it, and the loop acquires again.
     */
    private KingScriptEngine acquire(boolean checkInitialized) {
        for (; ; ) {
            logger.info(name + " acquire...");
            //初始化阶段等待其他线程完成初始化
            if (initializing && checkInitialized) {
                logger.debug("Waiting for engine pool initialization to complete...");
                // 12000 rounds of 10 ms give the two-minute wait before
                // EnginePoolNotReadyException.
                int round = 12000;
                // 等待2分钟
                while (initializing && round-- > 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new ScriptException(e);
                    }
                }
                if (initializing) {
                    throw new EnginePoolNotReadyException("Waiting for engine pool initialization timeout(2min), please try later.");
                }
            }
            KingScriptEngineProxy engine = doAcquire();
            if (autoRecreate && shouldRecreate(engine)) {
                release(engine);
            } else {
                onRequire(engine);
                logger.debug(name + " acquired: " + engine + (debug ? " " + engine.getDebugUrl() : ""));
                return engine;
            }
        }
    }

    private void onRequire(KingScriptEngineProxy engine) {
        KingScriptEngineImpl impl = (KingScriptEngineImpl) engine.getEngine();
        // Binds the engine to the acquiring thread until onRelease clears it.
        impl.setOwnThread(Thread.currentThread());
    }

    private void onRelease(KingScriptEngineProxy engine, boolean initEngine) {
        KingScriptEngineImpl impl = (KingScriptEngineImpl) engine.getEngine();
        // Fires the engine close listeners, then clears the top wrapper (except for warm-up
        // engines), the owner thread and the debug id.
        impl.fireOnClosed();
        if (!initEngine) {
            impl.setTopWrapper(null);
        }
        impl.setOwnThread(null);
        impl.setDebugId(null);
    }

    private KingScriptEngineProxy doAcquire() {
        // Throws if the pool cannot be initialized or has been destroyed.
        checkInitialized();
        checkDestroyed();
        // Prefers the engine this pool last recorded in thLastFree, but only if it is still in
        // freeList; otherwise another acquirer took it.
        KingScriptEngineProxy engine = thLastFree.get();
        if (engine != null) {
            synchronized (freeList) {
                if (freeList.contains(engine)) {
                    thLastFree.remove();
                    freeList.remove(engine);
                } else {
                    engine = null;
                }
            }
        }
        if (engine == null) {
            synchronized (freeList) {
                if (!freeList.isEmpty()) {
                    engine = freeList.removeFirst();
                }
            }
            final int N = 100;
            int round = 0;
            long perTimeout = timeout / N;
            for (; ; ) {
                if (engine == null) {
                    round++;
                    int current = instanceCount.get();
                    // Reserves a slot before creating an engine; with maxSize 100 and 99 engines,
                    // one caller wins the 100th slot. If the compareAndSet loses a race, that
                    // round waits instead of retrying.
                    if (current < maxSize && instanceCount.compareAndSet(current, current + 1)) {
                        try {
                            engine = createKingScriptEngineProxy(null);
                        } catch (Exception e) {
                            // Gives the reserved slot back when creation throws, so failures do
                            // not use up capacity.
                            instanceCount.decrementAndGet();
                            throw e;
                        }
                    }
                    if (engine == null) {
                        try {
                            // Waits up to 1010 ms for a release. A timeout retries from slot
                            // reservation, since clean or recreation may have lowered
                            // instanceCount; after the 100th round it fails with the free and
                            // in-use counts.
                            engine = waitForRelease(perTimeout);
                            break;
                        } catch (Exception e) {
                            if (round < N) {
                                continue;
                            }
                            throw new ScriptException("No free engine(pool=" + maxSize + "): " + freeList.size() + "|"
                                    + usingList.size(), e);
                        }
                    }
                } else {
                    break;
                }
            }
        }
        // Every path that obtains an engine records it as in use before returning.
        synchronized (usingList) {
            usingList.add(engine);
        }
        return engine;
    }

    @SuppressWarnings("resource")
    private KingScriptEngineProxy createKingScriptEngineProxy(KingScriptEngine engine) {
        if (engine == null) {
            // New engines take transpilers from transpilerPool on demand and report back to this
            // pool.
            engine = KingScriptEngineImpl.create(scriptOptions, () -> transpilerPool.acquire(), this);
        }
        // Wrapping an existing engine makes a new proxy; release uses this to hand the reused
        // engine out under a fresh proxy.
        return new KingScriptEngineProxy((KingScriptEngineImpl) engine, this);
    }

    private KingScriptEngineProxy waitForRelease(long timeout) throws Exception {
        KingScriptEngineProxy proxy;
        synchronized (freeList) {
            if (freeList.isEmpty()) {
                // Waits once. It can also wake empty because another thread took the engine after
                // notifyAll, and then it throws so that doAcquire retries.
                freeList.wait(timeout);
            }
            if (freeList.isEmpty()) {
                throw new ScriptException("wait for release timeout: " + timeout + "ms");
            }
            proxy = freeList.removeFirst();
        }
        return proxy;
    }

    /**
     * After destroy, the engine is closed directly. Otherwise it leaves usingList and is either
     * recreated or reset and rewrapped. A reused engine goes to the front of freeList so it is
     * handed out next; a new one goes to the back.
     */
    void release(KingScriptEngineProxy engine) {
        onRelease(engine, false);
        if (destroyed.get()) {
            realClose(engine);
            if (thLastFree.get() == engine) {
                thLastFree.remove();
            }
        } else {
            synchronized (usingList) {
                usingList.remove(engine);
            }
            boolean createNew = false;
            if (autoRecreate && shouldRecreate(engine)) {
                realClose(engine);
                // A due engine is replaced only while instanceCount is below initSize, and the
                // count is then unchanged. With initSize 4 and count 3 it is replaced; with count
                // 5 it is dropped and the count becomes 4.
                if (instanceCount.get() < initSize) {
                    engine = createKingScriptEngineProxy(null);
                    createNew = true;
                } else {
                    engine = null;
                    instanceCount.decrementAndGet();
                }
            } else {
                reset(engine);
                engine = createKingScriptEngineProxy(engine.getEngine());
            }
            synchronized (freeList) {
                if (engine != null) {
                    if (createNew) {
                        freeList.addLast(engine);
                    } else {
                        freeList.addFirst(engine);
                    }
                    thLastFree.set(engine);
                }
                // Notifies even when no engine was added, so waiters recheck freeList instead of
                // sleeping out their timeout.
                freeList.notifyAll();
            }
        }
    }

    private void reset(KingScriptEngineProxy engine) {
        // The bindings are cleared inside a ClearConstContext that try-with-resources closes when
        // the step ends.
        try (ClearConstContext clearCtx = ClearConstContext.setup()) {
            engine.getBindings().clear();
        }
    }

    private boolean shouldRecreate(KingScriptEngineProxy engine) {
        // True for a forced close, or when the engine has been idle longer than
        // recreateAfterFreeTS; with the default, one last accessed 21 hours ago qualifies.
        return engine.isForceClose() || (System.currentTimeMillis() - engine.getLastAccessTime() > recreateAfterFreeTS);
    }

    public String getName() {
        return name;
    }

    public int getFreeSize() {
        return freeList.size();
    }

    public int getActiveSize() {
        return usingList.size();
    }

    /**
     * 总大小
     * Total size
     * @return active size + free size
     */
    public int getTotalSize() {
        return usingList.size() + freeList.size();
    }

    /**
     * 初始化大小
     * Initializes the size
     * @return init size
     */
    public int getInitSize() {
        return initSize;
    }

    /**
     * 最大大小
     * The maximum size of
     * @return max size
     */
    public int getMaxSize() {
        // May differ from the value passed to initialize once the configuration observer has reset
        // it.
        return maxSize;
    }

    @Override
    public String toString() {
        return name;
    }
}
