/*
 * Holds two name-to-line maps that cannot change. The constructor copies them into
 * insertion-ordered unmodifiable maps, so later edits to the caller's maps do not show through.
 */
package kd.sdk.kingscript.transpiler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the security checks look at in a script: internal imports and $.type class names, each with its first
 * line in the source, in source order.
 */
public class ScriptFeature {

    private final Map<String, Integer> importInternalPath;
    private final Map<String, Integer> constructorType;

    public ScriptFeature(Map<String, Integer> importInternalPath, Map<String, Integer> constructorType) {
        this.importInternalPath = copy(importInternalPath);
        this.constructorType = copy(constructorType);
    }

    private static Map<String, Integer> copy(Map<String, Integer> map) {
        // Null and empty both become the shared empty map, so the getters never return null.
        return map == null || map.isEmpty() ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }

    public Map<String, Integer> getImportInternalPath() {
        return importInternalPath;
    }

    public Map<String, Integer> getConstructorType() {
        return constructorType;
    }

    @Override
    public String toString() {
        return "ScriptFeature{importInternalPath=" + importInternalPath + ", constructorType=" + constructorType + '}';
    }
}
