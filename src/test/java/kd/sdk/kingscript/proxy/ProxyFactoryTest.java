/*
 * Covers the adapter classes ProxyFactory generates for a Java base class plus interfaces, and the
 * route from a script class declared with Super to a Java object. An adapter is bound by
 * reflection: $$setInstance takes the script object and $$setMembers names the members the script
 * provides. Listed methods go to the script, other methods keep their Java bodies, and ProxyUtil
 * reads script members through the adapter. The engine's store is a FileScriptStore over a temp
 * directory.
 */
package kd.sdk.kingscript.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.host.ScriptProxyFactory;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.lib.store.ScriptStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Script classes extend Java classes through Super and the ByteBuddy adapters of ProxyFactory.
 */
class ProxyFactoryTest {

    /**
     * A base with one abstract method, one concrete method, one protected method, and one method
     * that calls the abstract one twice. Together they show which bodies the adapter sends to the
     * script.
     */
    public abstract static class Base {
        public abstract String hello(String s);

        public String fixed() {
            return "java-fixed";
        }

        protected int prot() {
            return 7;
        }

        public String twice(String s) {
            return hello(s) + hello(s);
        }
    }

    private static KingScriptEngine engine;

    @BeforeAll
    static void create() throws Exception {
        Path root = Files.createTempDirectory("ks-proxy");
        Path app = Files.createDirectories(root.resolve("@demo/app"));
        Files.writeString(app.resolve("package.json"), "{\"name\":\"@demo/app\"}");
        Files.writeString(app.resolve("l.ts"), "export const plugin = new (class extends Super($.type('java.util.AbstractList')) {"
                + " get(i) { return 'x' + i; } size() { return 2; } })();");
        engine = KingScriptEngine.create(o -> {
            // The store is set directly in the options, so this engine needs no store root
            // property.
            o.setScriptStore(new ScriptStore.FileScriptStore(root));
            o.addModule(LibModule.ofStore("@demo/app"));
        });
    }

    @AfterAll
    static void close() {
        engine.close();
    }

    @Test
    void javaCallsReachTheBoundScriptObject() throws Exception {
        // The same base and interface list give back the same cached class. That class is named
        // with $$Adapter and implements Runnable.
        Class<? extends Base> cls = ProxyFactory.createProxy(Base.class, List.of(Runnable.class));
        assertSame(cls, ProxyFactory.createProxy(Base.class, List.of(Runnable.class)));
        assertTrue(cls.getName().endsWith("$$Adapter") && Runnable.class.isAssignableFrom(cls), cls.getName());

        Object js = ((Map<?, ?>) engine.eval("export const o = { hello(s) { return 'js-hello ' + s; }, run() { this.ran = true; }, extra: 42 };")).get("o");
        Base b = cls.getDeclaredConstructor().newInstance();
        // Binds the adapter instance to the script object.
        cls.getMethod("$$setInstance", Object.class).invoke(b, js);
        // Only hello and run are listed. fixed and prot keep their Java bodies, and extra stays a
        // script property.
        cls.getMethod("$$setMembers", Set.class).invoke(b, Set.of("hello", "run"));
        assertEquals("js-hello x", b.hello("x"));
        assertEquals("java-fixed", b.fixed());
        assertEquals(7, cls.getMethod("prot").invoke(b));
        ((Runnable) b).run();
        // run set this.ran on the script object, which getMember reads back through the adapter.
        assertEquals(true, ProxyUtil.getMember(b, "ran"));
        assertEquals(42, ProxyUtil.getMember(b, "extra"));
        // hasMember is true only for listed names. getMember still reaches other script
        // properties, such as extra.
        assertTrue(ProxyUtil.hasMember(b, "hello") && !ProxyUtil.hasMember(b, "extra"));
        assertEquals(Set.of("hello", "run"), ProxyUtil.getMemberKeys(b));
        // getMethodKeys gives the method names of an interface; for Runnable that is just run.
        assertEquals(Set.of("run"), ProxyUtil.getMethodKeys(Runnable.class));
    }

    @Test
    void scriptOverridesReachJavaAndSuperReachesJavaBodies() {
        // Super takes the Java base plus a list of interfaces. The exported object is a Java Base
        // that also implements Runnable, and this.prot() reaches the protected Java method.
        engine.eval("export const p = new (class extends Super($.type('" + Base.class.getName() + "'), [$.type('java.lang.Runnable')]) {"
                + " hello(s) { return 'ts ' + s + ' ' + this.prot(); } fixed() { return 'over ' + super.fixed(); } run() {} })();");
        Base b = (Base) engine.getBindings().getExport().getMember("p").asJavaObject();
        assertTrue(b instanceof Runnable);
        assertEquals("ts a 7", b.hello("a"));
        assertEquals("over java-fixed", b.fixed());
        // twice runs its Java body, and both of its hello calls reach the script override, giving
        // "ts bb 7" twice over.
        assertEquals("ts bb 7ts bb 7", b.twice("bb"));
    }

    @Test
    void disabledProxySwitchHidesScriptMembers() throws Exception {
        // Passing null for the interfaces gives an adapter of Base alone.
        Base b = ProxyFactory.createProxy(Base.class, null).getDeclaredConstructor().newInstance();
        b.getClass().getMethod("$$setInstance", Object.class).invoke(b, Map.of("extra", 42));
        b.getClass().getMethod("$$setMembers", Set.class).invoke(b, Set.of("extra"));
        // With the switch on and refreshed, the bound members are hidden. Clearing the switch and
        // refreshing in finally brings extra back, which the last assert checks.
        System.setProperty("kingscript.extend.proxy.disable", "true");
        ConfigurationUtil.refresh();
        try {
            assertNull(ProxyUtil.getMember(b, "extra"));
            assertTrue(ProxyUtil.getMemberKeys(b).isEmpty());
        } finally {
            System.clearProperty("kingscript.extend.proxy.disable");
            ConfigurationUtil.refresh();
        }
        assertEquals(42, ProxyUtil.getMember(b, "extra"));
    }

    @Test
    void abstractMethodNotListedFails() throws Exception {
        Base b = ProxyFactory.createProxy(Base.class, null).getDeclaredConstructor().newInstance();
        // No instance is bound and hello is not listed, so the abstract method fails with this
        // message while the concrete fixed still works.
        assertEquals("hello is not implement.", assertThrows(RuntimeException.class, () -> b.hello("x")).getMessage());
        assertEquals("java-fixed", b.fixed());
    }

    @Test
    void scriptClassExtendsJavaClass() {
        // The factory evaluates l.ts and returns its plugin as a List. AbstractList's own methods,
        // such as contains and the copy done by List.copyOf, run over the script's get and size.
        List<String> l = ScriptProxyFactory.createPluginProxy("@demo/app/l.ts", p -> engine);
        assertEquals("x1", l.get(1));
        assertEquals(2, l.size());
        assertTrue(l.contains("x0"));
        assertEquals(List.of("x0", "x1"), List.copyOf(l));

        // ArrayList overrides AbstractList's protected removeRange: the adapter defines it once
        engine.eval("export const a = new (class extends Super($.type('java.util.ArrayList')) { get(i) { return 'a' + super.get(i); } })();");
        @SuppressWarnings("unchecked")
        List<Object> a = (List<Object>) engine.getBindings().getExport().getMember("a").asJavaObject();
        // add stores into ArrayList's own storage. The override calls super.get and adds the
        // prefix 'a', giving "ab".
        a.add("b");
        assertEquals("ab", a.get(0));
    }
}
