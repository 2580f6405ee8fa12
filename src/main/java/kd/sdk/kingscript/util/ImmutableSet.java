/*
 * Builds small read-only sets. Duplicates keep their first position, so of("b", "a", "b") iterates
 * b then a, and any add or remove throws UnsupportedOperationException.
 */
package kd.sdk.kingscript.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ImmutableSet {

    private ImmutableSet() {
    }

    /**
     * An unmodifiable set in insertion order.
     */
    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(elements)));
    }
}
