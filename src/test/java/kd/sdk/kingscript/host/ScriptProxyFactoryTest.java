/*
 * Writes four scripts into a temp FILE store and checks the Java-side proxies over them. Plugin
 * proxies are cached per thread and path until ThreadLifeCycleManager.fireEnd, and the Page
 * interface's destroy, pageRelease and annotated done close the proxy's engine and drop it from
 * the cache. Kwc controllers fill a response map, and a MixtureProxy subclass routes a Java
 * Function call to a script object.
 */
package kd.sdk.kingscript.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.thread.ThreadTruck;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.ScriptInitializer;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;
import kd.sdk.kingscript.mixture.MixtureProxy;
import kd.sdk.kingscript.types.ScriptValue;
import kd.sdk.lifecycle.ReleaseResource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Java interface proxies over a script's plugin, Kwc controller and mixture.
 */
class ScriptProxyFactoryTest {

    public interface Page {
        String hello(String s);

        String getPluginName();

        void destroy();

        void pageRelease();

        /**
         * Marked so that calling it closes the engine, as closingMethodsCloseTheEngine shows.
         */
        @ReleaseResource(ScriptProxy.RESOURCE_NAME_KINGSCRIPTENGINE)
        String done();
    }

    private static ScriptInitializer init;
    private static KingScriptEngine engine;

    @BeforeAll
    static void create() throws Exception {
        Path root = Files.createTempDirectory("ks-host");
        Path app = Files.createDirectories(root.resolve("@demo/app"));
        Files.writeString(app.resolve("package.json"), "{\"name\":\"@demo/app\"}");
        // The plugin is a plain Java ArrayList, so the proxy can be used as a List.
        Files.writeString(app.resolve("p.ts"), "export const plugin = new ($.type('java.util.ArrayList'))();");
        // getPluginName is not defined here; the proxy answers it with the script path.
        Files.writeString(app.resolve("g.ts"), "export const plugin = new (class extends Super(null, [$.type('" + Page.class.getName() + "')]) {"
                + " hello(s) { return 'hi ' + s; } destroy() {} pageRelease() {} done() { return 'done'; } })();");
        Files.writeString(app.resolve("k.ts"), "export const kwcController = { get(q, s) { s.put('ok', q.get('a')); } };");
        Files.writeString(app.resolve("m.ts"), "export const mixture = { apply(x) { return x + 1; } };");
        init = o -> {
            o.setScriptStore(new ScriptStore.FileScriptStore(root));
            o.addModule(LibModule.ofStore("@demo/app"));
        };
        engine = KingScriptEngine.create(init);
    }

    @AfterAll
    static void close() {
        engine.close();
    }

    @Test
    void pluginProxyIsCachedPerThreadUntilTaskEnd() throws Exception {
        // Every call gets the one shared engine.
        List<String> l = ScriptProxyFactory.createPluginProxy("@demo/app/p.ts", p -> engine);
        l.add("a");
        assertEquals(1, l.size());
        // Same thread and same path return the cached proxy.
        assertSame(l, ScriptProxyFactory.createPluginProxy("@demo/app/p.ts", p -> engine));
        // Another thread builds its own proxy and ends its own thread cache with fireEnd.
        Object other = CompletableFuture.supplyAsync(() -> {
            Object o = ScriptProxyFactory.createPluginProxy("@demo/app/p.ts", p -> engine);
            ThreadLifeCycleManager.fireEnd();
            return o;
        }).get();
        assertNotSame(l, other);
        ThreadLifeCycleManager.fireEnd();
        // After fireEnd on this thread, a new proxy over a new, empty list.
        List<String> next = ScriptProxyFactory.createPluginProxy("@demo/app/p.ts", p -> engine);
        assertNotSame(l, next);
        assertEquals(0, next.size());
        // Ends the thread cache again so no proxy is left for later tests.
        ThreadLifeCycleManager.fireEnd();
    }

    @Test
    void closingMethodsCloseTheEngine() {
        List<KingScriptEngine> engines = new ArrayList<>();
        // A fresh engine per proxy lets each closing call be checked on its own engine.
        Function<String, KingScriptEngine> creator = p -> {
            KingScriptEngine e = KingScriptEngine.create(init);
            engines.add(e);
            return e;
        };
        Page page = ScriptProxyFactory.createPluginProxy("@demo/app/g.ts", creator);
        assertEquals("hi x", page.hello("x"));
        assertEquals("@demo/app/g.ts", page.getPluginName());
        // While thInvokeCount is set, destroy leaves the engine open and the proxy cached, as the
        // next lines show.
        ThreadTruck.put("thInvokeCount", 1);
        try {
            page.destroy();
        } finally {
            ThreadTruck.remove("thInvokeCount");
        }
        assertFalse(engines.get(0).isClosed());
        assertSame(page, ScriptProxyFactory.createPluginProxy("@demo/app/g.ts", creator));
        // Without it, destroy closes engine 0.
        page.destroy();
        assertTrue(engines.get(0).isClosed());

        page = ScriptProxyFactory.createPluginProxy("@demo/app/g.ts", creator);
        page.pageRelease();
        assertTrue(engines.get(1).isClosed());

        page = ScriptProxyFactory.createPluginProxy("@demo/app/g.ts", creator);
        assertEquals("done", page.done());
        assertTrue(engines.get(2).isClosed());
        // Three engines: each closing call dropped the cached proxy, so the next call built a new
        // one.
        assertEquals(3, engines.size());
        // a script that fails to load leaves its engine closed
        assertThrows(RuntimeException.class, () -> ScriptProxyFactory.createPluginProxy("@demo/app/none.ts", creator));
        assertTrue(engines.get(3).isClosed());
        // Clears this thread's proxy cache.
        ThreadLifeCycleManager.fireEnd();
    }

    @Test
    void kwcControllerFillsTheResponse() {
        Map<String, Object> resp = new HashMap<>();
        // get copies q's a into the response under ok.
        KwcScriptProxy.execute("@demo/app/k.ts", "get", Map.of("a", 1), resp, p -> engine);
        assertEquals(Map.of("ok", 1), resp);
        ScriptException e = assertThrows(ScriptException.class,
                () -> KwcScriptProxy.execute("@demo/app/k.ts", "x", Map.of(), resp, p -> engine));
        // An unknown method and a script without kwcController each fail with both names in the
        // message.
        assertEquals("method x is not found in @demo/app/k.ts", e.getMessage());
        e = assertThrows(ScriptException.class, () -> KwcScriptProxy.execute("@demo/app/p.ts", "get", Map.of(), resp, p -> engine));
        assertEquals("export kwcController is not found in @demo/app/p.ts", e.getMessage());
    }

    @Test
    @SuppressWarnings("unchecked")
    void mixtureSubclassSuppliesTheMixture() {
        MixtureProxy handler = new MixtureProxy("@demo/app/m.ts", p -> engine) {
            @Override
            protected ScriptValue getMixture() {
                // Reads the mixture member of the engine's current export.
                return engine.getBindings().getExport().getMember("mixture");
            }
        };
        Function<Integer, Integer> f = (Function<Integer, Integer>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Function.class}, handler);
        // apply(1) goes through the handler to the script's apply: 1 + 1 = 2.
        assertEquals(2, f.apply(1));
    }
}
