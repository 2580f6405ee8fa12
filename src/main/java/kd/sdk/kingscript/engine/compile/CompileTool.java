/*
 * Compiles a map of script path to TypeScript source through a running engine and returns one
 * CompileResult per path, holding the source, compiled target, source-map mappings, import
 * declarations and exported values. The sources are mounted as an in-memory library module on the
 * engine's lib file system only while the compile loop runs, and are detached in a finally block.
 * A static blackList of module path to names is seeded with two default entries and updated from a
 * configuration key whenever that key changes.
 */
package kd.sdk.kingscript.engine.compile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.LibModule;
import kd.sdk.kingscript.util.JsonUtil;
import kd.sdk.kingscript.util.Tuple;

public final class CompileTool {

    private static final String KINGSCRIPT_SDK_BLACK_LIST = "kingscript.sdk.blacklist";
    /**
     * Public and mutable: the configuration listener below writes into this same map after class
     * load, so readers see later changes.
     */
    public static Map<String, List<String>> blackList;

    static {
        blackList = new HashMap<String, List<String>>();
        blackList.put("@cosmic/bos-core/kd/bos/db",
            Collections.singletonList("DB"));
        blackList.put("@cosmic/bos-core/kd/bos/orm",
            Collections.singletonList("ORM"));
        // A null or blank value resets the map to the two seeded entries. A non-blank value is
        // merged over the current map without clearing it first, so keys missing from the new JSON
        // keep their previous lists.
        ConfigurationUtil.observeChange(KINGSCRIPT_SDK_BLACK_LIST, (k, v) -> {
            if (v == null || v.toString().trim().isEmpty()) {
                blackList.clear();
                blackList.put("@cosmic/bos-core/kd/bos/db",
                    Collections.singletonList("DB"));
                blackList.put("@cosmic/bos-core/kd/bos/orm",
                    Collections.singletonList("ORM"));
                return;
            }

            // Any failure (bad JSON, a non-array value) is swallowed, and entries already put
            // before the failure stay in the map.
            try {
                JSONObject jsonObj = JsonUtil.parseObject(v.toString());
                if (jsonObj == null) {
                    return;
                }
                for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
                    String modulePath = entry.getKey();
                    // A value that is not a JSON array throws ClassCastException here, which ends
                    // the whole update through the catch below.
                    JSONArray names = (JSONArray)entry.getValue();
                    if (names == null || names.isEmpty()) {
                        continue;
                    }

                    List<String> nameList = new ArrayList<String>(names.size());
                    for (int i = 0; i < names.size(); i++) {
                        String name = names.getString(i);
                        // Blank names are dropped. For example ["X", " ", ""] yields the list [X].
                        if (name == null || name.trim().isEmpty()) {
                            continue;
                        }
                        nameList.add(name);
                    }
                    // A path whose names are all blank is not put, so any earlier list for that
                    // path is kept.
                    if (!nameList.isEmpty()) {
                        blackList.put(modulePath, nameList);
                    }
                }
            }
            catch (Exception ignored) {
            }
        });
    }

    public static Map<String, CompileResult> compile(KingScriptEngine scriptEngine,
        Map<String, String> tsSourceMap) {
        Map<String, CompileResult> ret = new HashMap<>();
        // The implementation type is needed to reach the lib file system and the evalPath overload
        // that returns the compiled channel.
        KingScriptEngineImpl engine = scriptEngine.unwrap(KingScriptEngineImpl.class);
        LibFileSystem lfs = engine.getLibFileSystem();
        LibModule compileLibModule = LibModule.ofMemory("", tsSourceMap);

        // Attached before the loop and detached in the finally block, so a failing evalPath does
        // not leave the compile module attached to the engine.
        lfs.attachCompile(compileLibModule);
        try {
            for (Map.Entry<String, String> entry : tsSourceMap.entrySet()) {
                String scriptPath = entry.getKey();
                String source = entry.getValue();
                CompileResult cr = new CompileResult();
                cr.setSource(source);
                cr.setScriptPath(scriptPath);
                Tuple<ByteSeekableByteChannel, Object> tp =
                    engine.evalPath(scriptPath, false);
                Object value = tp.getValue();
                // Only a Map result is copied into the exports; any other evaluated value leaves
                // the exports empty.
                if (value instanceof Map) {
                    Map<String, Object> exportMap = (Map)value;
                    cr.getExports().putAll(exportMap);
                }

                ByteSeekableByteChannel bc = tp.getKey();
                // Target, mappings and imports come from the channel that evalPath produced for
                // this path.
                cr.setTarget(bc.getCompiledScript());
                cr.setSourceMapping(bc.getSourceMap().getMappings());
                cr.setImportDeclarations(bc.getImportDeclarations());
                // The result map uses the same keys as tsSourceMap.
                ret.put(scriptPath, cr);
            }
        }
        finally {
            lfs.detachCompile();
        }
        return ret;
    }

}
