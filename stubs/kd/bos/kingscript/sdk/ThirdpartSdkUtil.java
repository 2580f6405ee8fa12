// Stands in for the host platform's third-party SDK loader (reached by name); not part of the library.
package kd.bos.kingscript.sdk;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.ThreeTuple;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager.JarCacheObject;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager.ModuleCacheObject;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager.PackageCacheObject;

/**
 * Reads the installed SDKs from the JSON file named by kingscript.stub.thirdpartSdk.file:
 * {"packages": {name: {"ts": [...], "js": [...]}}, "jars": {name: {"jar": [...]}},
 * "modules": {name: {"reference": [...], "index": [...]}}}. Unset: none installed.
 */
public final class ThirdpartSdkUtil {

    private ThirdpartSdkUtil() {
    }

    public static ThreeTuple<Map<String, PackageCacheObject>, Map<String, JarCacheObject>, Map<String, ModuleCacheObject>> loadThirdpartSdk() {
        String file = System.getProperty("kingscript.stub.thirdpartSdk.file");
        JSONObject root = null;
        if (file != null && !file.isEmpty()) {
            try {
                root = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read third-party SDK file " + file, e);
            }
        }
        return new ThreeTuple<>(section(root, "packages", PackageCacheObject.class),
                section(root, "jars", JarCacheObject.class),
                section(root, "modules", ModuleCacheObject.class));
    }

    private static <T> Map<String, T> section(JSONObject root, String key, Class<T> type) {
        Map<String, T> map = new LinkedHashMap<>();
        JSONObject section = root == null ? null : root.getJSONObject(key);
        if (section != null) {
            for (String name : section.keySet()) {
                map.put(name, section.getObject(name, type));
            }
        }
        return map;
    }
}
