/*
 * Checks GenericMethodResolver.findBestMethod, which picks a public method by name for runtime
 * argument values, and resolveTypeVariable. StrBox binds Box's T to String, so set accepts only
 * strings there. Both implements both pick parameter types to force an ambiguity. BothSources
 * inherits two get methods with different return types to show the more specific one winning.
 */
package kd.sdk.kingscript.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Serializable;

import org.junit.jupiter.api.Test;

/**
 * The most specific public method for runtime arguments, generics resolved, bridges skipped.
 */
class GenericMethodResolverTest {

    public static class Box<T> {
        public T get() {
            return null;
        }

        public void set(T value) {
        }

        public void pick(Runnable r) {
        }

        public void pick(Serializable s) {
        }

        public void count(int n) {
        }
    }

    public static class StrBox extends Box<String> {
        @Override
        public String get() {
            return "s";
        }
    }

    interface Both extends Runnable, Serializable {
    }

    public interface Source {
        Object get();
    }

    public interface StrSource {
        String get();
    }

    public interface BothSources extends Source, StrSource {
    }

    @Test
    void picksTheMostSpecificNonBridgeMethod() throws Exception {
        // StrBox.get narrows the return to String, so the class also carries a bridge Object
        // get(); the resolver returns the String method, not the bridge.
        assertEquals(StrBox.class.getMethod("get"), GenericMethodResolver.findBestMethod(StrBox.class, "get", new Object[0]));
        // A String argument picks append(String) over the broader append(Object) and
        // append(CharSequence) overloads.
        assertEquals(StringBuilder.class.getMethod("append", String.class),
                GenericMethodResolver.findBestMethod(StringBuilder.class, "append", new Object[] {"x"}));
        assertNull(GenericMethodResolver.findBestMethod(StringBuilder.class, "nope", new Object[0]));
        // Source.get returns Object and StrSource.get returns String, so the String one is chosen
        // as more specific.
        assertEquals(StrSource.class.getMethod("get"), GenericMethodResolver.findBestMethod(BothSources.class, "get", new Object[0]));
        // A null argument fits any reference parameter; with one argument only indexOf(String)
        // applies.
        assertEquals(StringBuilder.class.getMethod("indexOf", String.class),
                GenericMethodResolver.findBestMethod(StringBuilder.class, "indexOf", new Object[] {null}));
        // Null cannot be passed to a primitive int, so no method is found.
        assertNull(GenericMethodResolver.findBestMethod(StrBox.class, "count", new Object[] {null}));
    }

    @Test
    void resolvesTypeVariablesAgainstTheActualClass() throws Exception {
        assertEquals(String.class, GenericMethodResolver.resolveTypeVariable(Box.class.getTypeParameters()[0], Box.class, StrBox.class));
        // set is reported as Box's declared method with its erased Object parameter, yet the next
        // line rejects an Integer because T is String for StrBox.
        assertEquals(Box.class.getMethod("set", Object.class), GenericMethodResolver.findBestMethod(StrBox.class, "set", new Object[] {"v"}));
        assertNull(GenericMethodResolver.findBestMethod(StrBox.class, "set", new Object[] {1}));
        // An Integer unboxes to int, but a Long is not narrowed to int, so the next call finds
        // nothing.
        assertEquals(Box.class.getMethod("count", int.class), GenericMethodResolver.findBestMethod(StrBox.class, "count", new Object[] {1}));
        assertNull(GenericMethodResolver.findBestMethod(StrBox.class, "count", new Object[] {1L}));
    }

    @Test
    void ambiguousOverloadsThrow() {
        // A value that is both Runnable and Serializable fits both pick overloads, and neither
        // parameter type is more specific.
        Both both = () -> { };
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> GenericMethodResolver.findBestMethod(Box.class, "pick", new Object[] {both}));
        assertEquals("Multiple applicable overloads found for method name pick", e.getMessage());
    }
}
