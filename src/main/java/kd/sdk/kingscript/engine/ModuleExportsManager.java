/*
 * Lists the type names that TypeScript declaration files export, in two ways. The file-based path
 * takes the script-modules folder for the current tenant and account, walks it for .d.ts files,
 * pulls each "export declare type Name =" and returns JSON where "paths" maps a numbered key to a
 * file's relative path and "exports" maps each type name to the keys of the files that declare it.
 * The engine-based path first fills one shared ModuleExports with the shared modules, once per
 * JVM, then fills the caller's instance through listModuleExports0. listModuleExports0 tracks one
 * version per module and rebuilds the JSON only when a version or the used-module set changes.
 */
package kd.sdk.kingscript.engine;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountKey;
import kd.sdk.kingscript.lib.thirdpart.TenantAccountScriptModulesManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.security.IgnoreSecurityCheck;

import org.slf4j.Logger;

/**
 * 模块导出类型相关函数实现.
 */
public class ModuleExportsManager {

    private static final Logger logger = Logs.getLogger();

    /**
     * Volatile so that the unlocked first check in the engine-based listModuleExports sees the
     * true written inside the lock.
     */
    private static volatile boolean sharedResolved = false;

    /**
     * Matched against a trimmed line; "export declare type Foo = {...}" captures "Foo", while
     * "export type Foo" or "export interface Foo" do not match.
     */
    private static final Pattern EXPORT_DECLARE_TYPE_PATTERN = Pattern.compile("export\\s+declare\\s+type\\s+(\\w+)\\s*=");

    public static String listModuleExports(String... modules) {
        // The folder is keyed by the tenant and account of the current request and is built if it
        // does not exist yet.
        TenantAccountScriptModulesManager cacheManager = new TenantAccountScriptModulesManager();
        // 确保目录存在
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        TenantAccountKey key = new TenantAccountKey(tenantId, accountId);
        File scriptModulesDir = cacheManager.getOrBuildScriptModulesDir(key);
        return listModuleExports(scriptModulesDir, modules);
    }

    /**
     * 列出目录中的 .d.ts 导出内容.
     * 如果传入 modules 会过滤非匹配的内容.
     *
     * @param directory 目录
     * @param modules 模块. 注意模块名示例: '@cosmic/lib/request'
     * @return 导出内容
     */
    public static String listModuleExports(File directory, String... modules) {
        Map<String, String> paths = new LinkedHashMap<>(16);
        Map<String, List<String>> exports = new LinkedHashMap<>(16);
        // A missing folder yields an empty string, unlike a folder with no matching files, which
        // yields JSON with empty "paths" and "exports".
        if (!directory.exists() || !directory.isDirectory()) {
            return "";
        }
        List<File> dtsFiles;
        try (Stream<Path> stream = Files.walk(directory.toPath())) {
            // Files are sorted by bare file name, not by path, so the numbering of keys follows
            // name order.
            dtsFiles = stream.filter(Files::isRegularFile)
                    .filter(Files::isRegularFile)
                    .map(Path::toFile)
                    .filter(candidate -> {
                        // 过滤掉非 .d.ts 文件或是 index.d.ts 文件
                        String fileName = candidate.getName();
                        if (!fileName.endsWith(".d.ts") || "index.d.ts".equals(fileName)) {
                            return false;
                        }
                        // 此文件解析出的内容, 是不是 modules 里面的
                        if (modules == null || modules.length == 0) {
                            return true;
                        }
                        // Backslashes are turned into slashes so module names written with slashes
                        // also match on Windows; the test is a plain substring match on the
                        // absolute path, so "lib/request" also matches ".../lib/request/x.d.ts".
                        // If every given module is null or blank, no file passes.
                        String filePath = candidate.getAbsolutePath().replace("\\", "/");
                        for (String module : modules) {
                            if (module != null && !module.trim().isEmpty()) {
                                if (filePath.contains(module.trim())) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    })
                    .sorted(Comparator.comparing(File::getName))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            // A walk failure returns an empty string rather than partial JSON.
            logger.error("遍历目录时发生错误: script_modules", e);
            return "";
        }

        // 无任何符合条件的
        if (dtsFiles.isEmpty()) {
            return generateJsonResult(new LinkedHashMap<>(), new LinkedHashMap<>());
        }
        for (int i = 0; i < dtsFiles.size(); i++) {
            File file = dtsFiles.get(i);
            // Keys are 1-based positions in the sorted list, so the third file gets "3".
            String fileKey = String.valueOf(i + 1);
            // 使用相对路径
            String fileName = directory.toPath().relativize(file.toPath()).toString()
                    .replace("\\", "/")
                    .replace(".d.ts", "");
            if (fileName.startsWith("\\")) {
                fileName = fileName.replaceAll("\\\\", "/");
            }
            // The stored path is relative to the folder with ".d.ts" removed, so
            // "lib/request.d.ts" becomes "lib/request".
            paths.put(fileKey, fileName);

            List<String> typesInFile = extractTypesFromFile(file);
            for (String typeName : typesInFile) {
                // A type declared in files 1 and 3 maps to ["1","3"]; a type declared twice in one
                // file gets that key twice.
                exports.computeIfAbsent(typeName, k -> new ArrayList<>())
                        .add(fileKey);
            }
        }

        return generateJsonResult(paths, exports);
    }

    /**
     * 从文件中提取所有导出的类型名称
     */
    private static List<String> extractTypesFromFile(File file) {
        List<String> types = new ArrayList<>();

        // FileReader uses the platform default charset; on a read error the error is logged and
        // the names found so far are returned.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // find() matches anywhere in the line, so a commented-out declaration is also
                // counted.
                Matcher matcher = EXPORT_DECLARE_TYPE_PATTERN.matcher(line.trim());
                if (matcher.find()) {
                    String typeName = matcher.group(1);
                    types.add(typeName);
                }
            }
        } catch (FileNotFoundException e) {
            logger.error("文件不存在", e);
        } catch (IOException e) {
            logger.error("文件读取失败", e);
        }

        return types;
    }

    /**
     * 生成JSON结果字符串
     */
    private static String generateJsonResult(Map<String, String> paths,
                                             Map<String, List<String>> exports) {
        // Both maps are LinkedHashMaps, so the JSON keeps file order in "paths" and first-seen
        // order in "exports".
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();

        // 添加paths部分
        ObjectNode pathsNode = mapper.createObjectNode();
        for (Map.Entry<String, String> entry : paths.entrySet()) {
            pathsNode.put(entry.getKey(), entry.getValue());
        }

        // 添加exports部分
        ObjectNode exportsNode = mapper.createObjectNode();
        for (Map.Entry<String, List<String>> entry : exports.entrySet()) {
            ArrayNode fileKeysArray = mapper.createArrayNode();
            for (String fileKey : entry.getValue()) {
                fileKeysArray.add(fileKey);
            }
            exportsNode.set(entry.getKey(), fileKeysArray);
        }

        // 组合结果
        rootNode.set("paths", pathsNode);
        rootNode.set("exports", exportsNode);

        try {
            return mapper.writer()
                    .writeValueAsString(rootNode);
        } catch (JsonProcessingException e) {
            logger.error("JSON序列化失败", e);
            // A serialization failure returns an empty string, the same as a missing folder.
            return "";
        }
    }

    static ModuleExports listModuleExports(KingScriptEngineImpl engine, String... modules) {
        // Double-checked locking on the shared instance, the same monitor that listModuleExports0
        // then takes again (Java locks are reentrant). If resolution throws, the flag stays false
        // and the next call retries; once true, the shared set is never resolved again.
        if (!sharedResolved) {
            ModuleExports shared = ModuleExports.getOrCreate("ACCOUNT_SHARED");
            synchronized (shared) {
                if (!sharedResolved) {
                    // The security check is turned off only for this block; try-with-resources
                    // turns it back on even when an exception is thrown.
                    try (IgnoreSecurityCheck isc = IgnoreSecurityCheck.setup()) {
                        String[] shareModulePaths = ModuleExports.getSharedExportModules().toArray(new String[0]);
                        listModuleExports0(engine, shared, shareModulePaths);
                    }
                    sharedResolved = true;
                }
            }
        }
        // The caller's own instance is filled after the shared one, with only the modules passed
        // in.
        ModuleExports me = ModuleExports.getOrCreate();
        listModuleExports0(engine, me, modules);
        return me;
    }

    static ModuleExports listModuleExports0(KingScriptEngineImpl engine, ModuleExports me, String... modules) {
        logger.info("listModuleExports modules: " + Arrays.toString(modules));
        // Modules are handled in the order getSortedModules returns.
        modules = ModuleExports.getSortedModules(modules);
        synchronized (me) {
            boolean modified = false;
            // This snapshot lets a change be detected even when no version changed: see the
            // containsAll below.
            Set<String> oldUsed = new HashSet<>(me.getUsedModuleSet());
            for (String module : modules) {
                me.addUsedModule(module);
                String oldVersion = me.getModuleVersion(module);
                // Const-version modules are skipped for every non-shared instance, and for the
                // shared instance once they have a version; so only the shared pass collects their
                // types and registers them with addConstVersionModules.
                if (ModuleExports.isConstVersionModule(module) && (!me.isShared() || oldVersion != null)) {
                    continue;
                }
                Map<String, List<String>> typesMap = engine.listModuleTypes(module);
                // A module with no types stays in the used set but gets no version.
                if (typesMap.isEmpty()) {
                    continue;
                }
                List<String> types = new ArrayList<>(1024);
                typesMap.values().forEach(types::addAll);
                if (ModuleExports.isConstVersionModule(module)) {
                    ModuleExports.addConstVersionModules(module, types);
                }
                String maxVersion = null;
                for (String type : types) {
                    // The version is the text after "&v=", compared as strings: for "A&v=3" and
                    // "B&v=12", "3" sorts after "12", so maxVersion becomes "3".
                    int p = type.indexOf("&v=");
                    if (p == -1) {
                        continue;
                    }
                    String version = type.substring(p + 3);
                    if (maxVersion == null || maxVersion.compareTo(version) < 0) {
                        maxVersion = version;
                    }
                }
                if (maxVersion == null) {
                    // With no versioned types the version is "", so the module still counts as
                    // resolved and later calls compare against "".
                    maxVersion = "";
                }
                if (oldVersion != null) {
                    if (oldVersion.equals(maxVersion)) {
                        continue;
                    }
                    // On a version change the module's old entries are removed before the new
                    // version is stored.
                    me.removeModule(module);
                }
                if (!modified) {
                    modified = true;
                }
                me.setModuleVersion(module, maxVersion);
            }
            if (!modified) {
                // Catches modules that were newly used but got no version, such as one whose type
                // map was empty.
                if (!oldUsed.containsAll(me.getUsedModuleSet())) {
                    modified = true;
                }
            }
            // The JSON is also built on the first call, when none has been generated yet.
            if (modified || me.toJSONString() == null) {
                me.genJSONString();
            }
        }
        logger.info("listModuleExports return: " + me);
        return me;
    }
}
