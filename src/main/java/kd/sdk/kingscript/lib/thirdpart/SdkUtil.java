/*
 * Finds third-party library content for a script path and merges it into that script's text. The
 * first lookup loads everything by reflection from the platform loader into SdkCacheManager, and a
 * sentinel entry marks the load as done. getSdkEnum classifies a path. getSdkList then reads the
 * matching cache: by module name for index and reference files, by package name for ts and js, and
 * by jar name for -index.d.ts files. mergeSdkList appends new lines for most kinds, but merges jar
 * namespace declarations type by type.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.ThreeTuple;
import kd.sdk.kingscript.engine.GlobalCache;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager.JarCacheObject;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager.ModuleCacheObject;
import kd.sdk.kingscript.lib.thirdpart.SdkCacheManager.PackageCacheObject;

/**
 * SdkUtil：将第三方库数据一次性加载到内存缓存，
 * 然后基于缓存按脚本路径提供增量合并能力
 */
public class SdkUtil {

    /** 平台 SDK 工具类全限定名 */
    private static final String THIRDPART_UTIL_CLASS = "kd.bos.kingscript.sdk.ThirdpartSdkUtil";
    /**
     * Invoked as a static, no-argument method whose result is cast to a ThreeTuple of package, jar
     * and module maps.
     */
    private static final String LOAD_METHOD = "loadThirdpartSdk";
    /**
     * The key is stored in the package cache itself, so clearing that cache also drops the loaded
     * mark.
     */
    static final String SENTINEL_KEY = "__sdk_loaded__";

    /** 缓存标记哨兵 */
    private static final PackageCacheObject SENTINEL_VALUE = new PackageCacheObject();

    private static SdkCacheManager cacheManager() {
        return SdkCacheManager.getInstance();
    }

    /**
     * 反射调用平台 ThirdpartSdkUtil.loadThirdpartSdk() 加载所有第三方库数据到本地内存缓存。
     */
    @SuppressWarnings("unchecked")
    private static void loadAndCache() {
        // Loading by name means this class compiles without the platform loader. A missing class
        // or method only surfaces here, wrapped in a RuntimeException.
        try {
            Class<?> clazz = Class.forName(THIRDPART_UTIL_CLASS);
            Method method = clazz.getMethod(LOAD_METHOD);
            ThreeTuple<Map<String, PackageCacheObject>, Map<String, JarCacheObject>, Map<String, ModuleCacheObject>> result = 
                (ThreeTuple<Map<String, PackageCacheObject>, Map<String, JarCacheObject>, Map<String, ModuleCacheObject>>) method.invoke(null);
            // A null result stores no sentinel, so the next lookup calls the loader again.
            if (result == null) {
                return;
            }
            Map<String, PackageCacheObject> packageMap = result.item1;
            Map<String, JarCacheObject> jarMap = result.item2;
            Map<String, ModuleCacheObject> moduleMap = result.item3;
            SdkCacheManager cm = cacheManager();
            if (packageMap != null) {
                for (Map.Entry<String, PackageCacheObject> entry : packageMap.entrySet()) {
                    cm.putPackage(entry.getKey(), entry.getValue());
                }
            }
            if (jarMap != null) {
                for (Map.Entry<String, JarCacheObject> entry : jarMap.entrySet()) {
                    cm.putJar(entry.getKey(), entry.getValue());
                }
            }
            if (moduleMap != null) {
                for (Map.Entry<String, ModuleCacheObject> entry : moduleMap.entrySet()) {
                    cm.putModule(entry.getKey(), entry.getValue());
                }
            }
            // The sentinel is written last, so isLoaded turns true only after all three maps are
            // copied. An exception part way leaves it unset and loading is retried.
            cm.putPackage(SENTINEL_KEY, SENTINEL_VALUE);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            throw new RuntimeException("Failed to load thirdpart SDK via reflection", e);
        }
    }

    /**
     * 检查是否已加载过第三方库数据到缓存
     */
    private static boolean isLoaded() {
        // The sentinel is keyed under the current account's package cache, so each account loads
        // once. After clearAll, or if the entry is gone, the next getter reloads.
        return cacheManager().getPackage(SENTINEL_KEY) != null;
    }

    /**
     * 提取包名
     * @param scriptPath 脚本路径
     * @return 包名
     */
    private static String getPackageName(String scriptPath) {
       // 规范化：去掉开头的斜杠
       if (scriptPath.startsWith("/")) {
           scriptPath = scriptPath.substring(1);
       }
       // 找到第二个斜杠的位置（去掉文件名前的路径前缀）
       int secondSlash = scriptPath.indexOf('/', scriptPath.indexOf('/') + 1);
       // 提取从第二个斜杠后到第一个点号的部分
       String afterPrefix = scriptPath.substring(secondSlash + 1);
       // The first two path segments are dropped, and the rest up to the first dot becomes the
       // package name:
       // "/script_modules/lib/foo/bar.d.ts" gives "foo.bar". With fewer than two slashes the whole
       // path is kept, so "script_modules/x.js" gives "script_modules.x".
       int firstDot = afterPrefix.indexOf('.');
       if (firstDot >= 0) {
           afterPrefix = afterPrefix.substring(0, firstDot);
       }
       // 斜杠转换为包名分隔符
       return afterPrefix.replace('/', '.');
    }

    /**
     * 提取模块名
     * @param scriptPath 脚本路径
     * @return 模块名
     */
    private static String getModuleName(String scriptPath) {
        // 规范化：去掉开头的斜杠
        if (scriptPath.startsWith("/")) {
            scriptPath = scriptPath.substring(1);
        }
        // 提取 script_modules 后、下一个 / 之前的部分
        // 路径格式：script_modules/<moduleName>/... 或 script_modules/<name>
        int firstSlash = scriptPath.indexOf('/');
        // With no slash the whole path is the module name, so "lodash" gives "lodash".
        if (firstSlash < 0) {
            return scriptPath;
        }
        // "script_modules/lodash/index.d.ts" gives "lodash". With only one slash the rest is kept
        // with its extension, so "script_modules/x.js" gives "x.js".
        int secondSlash = scriptPath.indexOf('/', firstSlash + 1);
        if (secondSlash >= 0) {
            return scriptPath.substring(firstSlash + 1, secondSlash);
        } else {
            // 没有第二个斜杠，说明路径就是 script_modules/<name>
            return scriptPath.substring(firstSlash + 1);
        }
    }

    /**
     * 提取jar名称
     * @param scriptPath 脚本路径（格式：script_modules/<packageName>-index.d.ts）
     * @return jar名称，仅当文件名以 -index.d.ts 结尾（忽略大小写）时返回去掉该后缀的部分，否则返回 null
     */
    private static String getJarName(String scriptPath) {
        if (scriptPath.startsWith("/")) {
            scriptPath = scriptPath.substring(1);
        }
        int lastSlash = scriptPath.lastIndexOf('/');
        String fileName = lastSlash >= 0 ? scriptPath.substring(lastSlash + 1) : scriptPath;
        String suffix = "-index.d.ts";
        // The match ignores case, but the suffix length is fixed, so
        // "script_modules/Foo-INDEX.d.ts" gives "Foo". Only the file name after the last slash is
        // checked.
        if (fileName.toLowerCase().endsWith(suffix)) {
            return fileName.substring(0, fileName.length() - suffix.length());
        }
        // getJar passes this null straight to getJarCache.
        return null;
    }

    /**
     * 获取包缓存对象
     * @param packageName 包名
     * @return 包缓存对象，未找到返回 null
     */
    private static PackageCacheObject getPackageCache(String packageName) {
        // Each of the three getters starts with the same lazy load, so whichever is called first
        // triggers loadAndCache.
        if (!isLoaded()) {
            loadAndCache();
        }
        return cacheManager().getPackage(packageName);
    }

    /**
     * 获取模块缓存对象
     * @param moduleName 模块名
     * @return 模块缓存对象，未找到返回 null
     */
    private static ModuleCacheObject getModuleCache(String moduleName) {
        if (!isLoaded()) {
            loadAndCache();
        }
        return cacheManager().getModule(moduleName);
    }

    /**
     * 获取 jar 缓存对象
     * @param jarName jar 名称
     * @return jar 缓存对象，未找到返回 null
     */
    private static JarCacheObject getJarCache(String jarName) {
        if (!isLoaded()) {
            loadAndCache();
        }
        return cacheManager().getJar(jarName);
    }

    /**
     * 获取引用类型的.d.ts文件列表
     * @param scriptPath 脚本路径
     * @return 文件列表，未找到返回 null
     */
    public static List<String> getReference(String scriptPath) {
        // Reference and index lookups share the module name, so every path under
        // script_modules/lodash/ reads the same ModuleCacheObject.
        String moduleName = getModuleName(scriptPath);
        ModuleCacheObject obj = getModuleCache(moduleName);
        return obj != null ? obj.getReference() : null;
    }

    /**
     * 获取模块入口.d.ts文件列表
     * @param scriptPath 脚本路径
     * @return 文件列表，未找到返回 null
     */
    public static List<String> getIndex(String scriptPath) {
        String moduleName = getModuleName(scriptPath);
        ModuleCacheObject obj = getModuleCache(moduleName);
        return obj != null ? obj.getIndex() : null;
    }

    /**
     * 获取包声明ts文件列表
     * @param scriptPath 脚本路径
     * @return 文件列表，未找到返回 null
     */
    public static List<String> getTs(String scriptPath) {
        // The key is the dotted package name, so "/script_modules/lib/foo/bar.d.ts" looks up
        // "foo.bar".
        String packageName = getPackageName(scriptPath);
        PackageCacheObject obj = getPackageCache(packageName);
        return obj != null ? obj.getTs() : null;
    }

    /**
     * 获取包js文件列表
     * @param scriptPath 脚本路径
     * @return 文件列表，未找到返回 null
     */
    public static List<String> getJs(String scriptPath) {
        String packageName = getPackageName(scriptPath);
        PackageCacheObject obj = getPackageCache(packageName);
        return obj != null ? obj.getJs() : null;
    }

    /**
     * 获取全局命名空间d.ts文件列表
     * @param scriptPath 脚本路径
     * @return 文件列表，未找到返回 null
     */
    public static List<String> getJar(String scriptPath) {
        // Jar lookups use the file name alone, so the directory part of the path does not affect
        // the key.
        String jarName = getJarName(scriptPath);
        JarCacheObject obj = getJarCache(jarName);
        return obj != null ? obj.getJar() : null;
    }

    /**
     * 用于清除所有缓存，以及GlobalCache中对esModule的缓存数据
     */
    public static void clearAll() {
        // Clearing the package cache also removes the sentinel, so the next lookup reloads all
        // data from the platform. The ES module cache in GlobalCache is cleared as well.
        SdkCacheManager cm = cacheManager();
        cm.clearPackage();
        cm.clearJar();
        cm.clearModule();
        GlobalCache.get().clearEsModuleCache();
    }

    /**
     * 根据脚本路径获取对应的平台第三方库枚举类型
     * @param scriptPath 脚本路径
     * @return 第三方库枚举类型，无法识别时返回 JS_EXPORT
     */
    public static SdkEnum getSdkEnum(String scriptPath) {
        // 规范化：去掉开头的斜杠
        if (scriptPath.startsWith("/")) {
            scriptPath = scriptPath.substring(1);
        }
        // The first two path segments are dropped. "script_modules/lodash/index.d.ts" leaves
        // "index.d.ts", while "script_modules/lodash/sub/index.d.ts" leaves "sub/index.d.ts" and
        // so falls through to TS_EXPORT. A path with fewer than two slashes is kept whole.
        String afterPrefix = scriptPath.substring(
            scriptPath.indexOf('/', scriptPath.indexOf('/') + 1) + 1);
        String lp = afterPrefix.toLowerCase();
        // The order matters because each later suffix also matches the earlier ones:
        // "Foo-index.d.ts" must hit JAR_NAMESPACE before ".d.ts", and "a.d.ts" must hit TS_EXPORT
        // before ".ts". Comparisons use the lowercased text.
        if (lp.equals("index_reference.d.ts")) return SdkEnum.REFERENCE_DTS;
        if (lp.equals("index.d.ts")) return SdkEnum.INDEX_DTS;
        if (lp.endsWith("-index.d.ts")) return SdkEnum.JAR_NAMESPACE;
        if (lp.endsWith(".d.ts")) return SdkEnum.TS_EXPORT;
        if (lp.endsWith(".ts")) return SdkEnum.TS_FILE;
        // Any other ending, including .js or no extension, counts as a js package file.
        return SdkEnum.JS_EXPORT;
    }

    /**
     * 根据平台的第三方库枚举类型获取对应的文件列表
     * @param sdkEnum 第三方库枚举类型
     * @param scriptPath 文件路径
     * @return 文件列表，未找到返回 null
     */
    public static List<String> getSdkList(SdkEnum sdkEnum, String scriptPath) {
        // TS_FILE and null have no branch here, so they yield null.
        List<String> sdkList = null;
        if (sdkEnum == SdkEnum.JS_EXPORT) {
            sdkList = getJs(scriptPath);
        } else if (sdkEnum == SdkEnum.TS_EXPORT) {
            sdkList = getTs(scriptPath);
        } else if (sdkEnum == SdkEnum.JAR_NAMESPACE) {
            sdkList = getJar(scriptPath);
        } else if (sdkEnum == SdkEnum.INDEX_DTS) {
            sdkList = getIndex(scriptPath);
        } else if (sdkEnum == SdkEnum.REFERENCE_DTS) {
            sdkList = getReference(scriptPath);
        }
        return sdkList;
    }

    /**
     * 在文本行级别去重合入第三方库内容（用于 list 结构）。
     * <p>
     * 逐行按内容去重，不会破坏行内结构（如 declare namespace）。
     * 适用于 ts、js、reference、index 四种类型。
     *
     * @param existing  原始文件内容
     * @param newLines  第三方库内容列表（每个元素为一行）
     * @return 合并后的文件内容
     */
    public static String mergeLines(String existing, List<String> newLines) {
        // With nothing to add, the original is returned unchanged, and null becomes "".
        if (newLines == null || newLines.isEmpty()) {
            return existing != null ? existing : "";
        }

        // With no original text, the new lines are joined as given, so repeats inside newLines are
        // kept in this case only.
        if (existing == null || existing.isEmpty()) {
            return String.join("\n", newLines);
        }

        // 将原始内容按行存入 Set 用于行级重复判断，同时保存原始行顺序
        String[] existingLines = existing.split("\n", -1);
        // split with -1 keeps trailing empty strings, so "a\n" yields ["a", ""]. An empty line in
        // newLines then counts as already present.
        Set<String> existingSet = new LinkedHashSet<>(Arrays.asList(existingLines));

        // 遍历合并文件，只追加不重复的行
        List<String> appended = new ArrayList<>();
        for (String line : newLines) {
            // add returns false for lines already present, which also drops repeats within
            // newLines. Example: existing "a\nb" with ["b", "c", "c"] appends only "c", giving
            // "a\nb\nc".
            if (existingSet.add(line)) {
                appended.add(line);
            }
        }

        // The same instance is returned when every new line was a duplicate.
        if (appended.isEmpty()) {
            return existing;
        }
        return existing + "\n" + String.join("\n", appended);
    }


    public static String mergeSdkList(SdkEnum sdkEnum, String originScript, List<String> sdkList) {
        if (sdkEnum == SdkEnum.JS_EXPORT) {
            originScript = mergeLines(originScript, sdkList);
        } else if (sdkEnum == SdkEnum.TS_EXPORT) {
            originScript = mergeLines(originScript, sdkList);
        } else if (sdkEnum == SdkEnum.JAR_NAMESPACE) {
            // Each list element is a complete -index.d.ts text. The original script goes first so
            // that, when type names collide, its version is the one kept.
            List<String> dtsContents = new ArrayList<>(sdkList);
            dtsContents.add(0, originScript);
            originScript = mergeDtsContents(dtsContents);
        } else if (sdkEnum == SdkEnum.INDEX_DTS) {
            originScript = mergeLines(originScript, sdkList);
        } else if (sdkEnum == SdkEnum.REFERENCE_DTS) {
            originScript = mergeLines(originScript, sdkList);
        }
        // TS_FILE, and any kind without a branch, returns the original text untouched.
        return originScript;
    }



    // 匹配 namespace 声明的正则（组 1 = 命名空间全名）
    private static final Pattern NS_PATTERN =
        Pattern.compile("^\\s*namespace\\s+([\\w$.]+)\\s*\\{");

    // 匹配 interface/type 声明的正则（组 1 = 类型关键字，组 2 = 类型名称）
    private static final Pattern TYPE_PATTERN =
        Pattern.compile("^\\s*(interface|type)\\s+([\\w$]+)");

    /**
     * 合并多个 -index.d.ts 文件内容为单一的声明文本。
     * <p>
     * 输入的每个 dtsContents 均为以下结构：
     * <pre>
     * declare global {
     *     namespace $ {
     *         namespace jar.io.quarkus.runtime.setup {
     *             interface SetupException {}
     *         }
     *     }
     * }
     * export {};
     * </pre>
     * 合并逻辑：按"jar + 类型"去重，同名类型取第一个版本。
     * 输出格式与单元素输入一致（双 namespace + 显式 export）。
     */
    public static String mergeDtsContents(List<String> dtsContents) {
        // 收集所有命名空间下的类型，按命名空间分组、按类型名去重
        // key = 命名空间全名，value = (顺序保留) 类型名 -> 类型文本
        LinkedHashMap<String, LinkedHashMap<String, String>> merged = new LinkedHashMap<>();

        // Each input is read in the order given, with the original script first when called from
        // mergeSdkList. Namespaces and types keep their first-seen order. Even with no usable
        // input, renderMerged still emits the empty declare global / namespace $ skeleton.
        for (String dtsContent : dtsContents) {

            // Null or blank entries contribute nothing.
            if (dtsContent == null || dtsContent.trim().isEmpty()) {
                continue;
            }

            // 按行分割，保留所有行
            String[] lines = dtsContent.split("\n", -1);
            // A one-element array acts as a shared cursor. seekLine, seekNamespace and parseTypes
            // all advance it, so each resumes where the previous one stopped.
            int[] pos = {0};

            // 1. 定位 "declare global {"
            if (!seekLine(lines, pos, "declare global {")) {
                // An input without a line that trims to "declare global {" is skipped entirely, as
                // is one without "namespace $ {" below it.
                continue;
            }

            // 2. 定位 "namespace $ {"
            if (!seekNamespace(lines, pos, "$")) {
                continue;
            }

            // 3. 遍历 "$" 内部的所有 sub-namespace（止于 "}"）
            while (pos[0] < lines.length) {

                // The cursor is advanced before any test, so every branch below moves forward and
                // the loop ends.
                String line = lines[pos[0]];
                String trimmed = line.trim();
                pos[0]++;
                if (trimmed.isEmpty()) {
                    continue;
                }

                // 止于 "}" - 结束这个 dtsContent 输入
                if (trimmed.equals("}")) {
                    // The "}" that closes namespace $ ends this input, and any lines after it,
                    // such as "export {};", are ignored.
                    break;
                }

                // 匹配 "namespace xxx {"
                Matcher nsMatcher = NS_PATTERN.matcher(line);
                // Lines that do not open a namespace with "{" on the same line are skipped at this
                // level.
                if (!nsMatcher.find()) {
                    continue;
                }

                String jarNs = nsMatcher.group(1);
                // Inputs that declare the same namespace name share one type map, so their types
                // merge. parseTypes then consumes that namespace's body and leaves the cursor
                // after its closing "}".
                LinkedHashMap<String, String> types =
                    merged.computeIfAbsent(jarNs, k -> new LinkedHashMap<>());

                // 解析该命名空间内的类型（止于单独的 "}" 行）
                parseTypes(lines, pos, types);
            }
        }

        // 渲染合并后的内容
        return renderMerged(merged);
    }

    // ===== 辅助方法 =====

    /**
     * 从当前位置开始查找第一个 trim 后等于目标文本的行。
     * 找到后 pos 指向该行的下一行。
     */
    private static boolean seekLine(String[] lines, int[] pos, String target) {
        // On a miss the cursor ends at lines.length, so the later seeks and loops in
        // mergeDtsContents find nothing.
        while (pos[0] < lines.length) {
            if (lines[pos[0]].trim().equals(target)) {
                pos[0]++;
                return true;
            }
            pos[0]++;
        }
        return false;
    }

    /**
     * 从当前位置开始查找第一个 trim 后等于 "namespace name {" 的行。
     * 找到后 pos 指向该行的下一行。
     */
    private static boolean seekNamespace(String[] lines, int[] pos, String name) {
        // The target is compared after trimming but otherwise exactly, so "namespace ${" without
        // the space does not match.
        String target = "namespace " + name + " {";
        while (pos[0] < lines.length) {
            String trimmed = lines[pos[0]].trim();
            pos[0]++;
            // 遇到 "}" 或 "export {};" 时停止查找
            if (trimmed.equals("}") || trimmed.equals("export {};")) {
                // Stopping at "}" or "export {};" keeps the search from running past the end of
                // the declare global block.
                return false;
            }
            if (trimmed.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解析当前命名空间内部的类型声明（直到 "}" 结束命名空间），
     * 逐个类型按名去重并存入 types。
     * pos 指向 "}" 行的下一行。
     */
    private static void parseTypes(String[] lines, int[] pos, LinkedHashMap<String, String> types) {
        while (pos[0] < lines.length) {
            String line = lines[pos[0]];
            String trimmed = line.trim();
            pos[0]++;

            // 跳过空行 / export {};，遇到结束 "}" 时停止当前命名空间
            if (trimmed.isEmpty() || trimmed.equals("export {};")) {
                continue;
            }
            // A bare "}" closes the current namespace, and the cursor is left on the line after
            // it.
            if (trimmed.equals("}")) {
                break;
            }

            // 匹配 "(interface|type) XXX"
            Matcher typeMatcher = TYPE_PATTERN.matcher(line);
            // Only lines that start with interface or type after whitespace are taken. Lines such
            // as "export interface", "class" or "const" are skipped one line at a time.
            if (!typeMatcher.find()) {
                continue;
            }

            String typeName = typeMatcher.group(2);
            // The check happens before the body is scanned, so a duplicate's body is still
            // consumed below instead of being reparsed as separate declarations.
            boolean exists = types.containsKey(typeName);

            // 判断是否是多行 type/interface（以 "{" 结尾、不以 "{}" 或 "{ }" 结尾）
            // 单行情况：interface Foo { bar: string }
            boolean isMultiLine = trimmed.endsWith("{") && !trimmed.endsWith("{ }") && !trimmed.endsWith("{}");

            // "interface Foo {}" and "type A = string;" are single-line and stored as that one
            // line. "interface Foo {" and "type T = {" (closed later by "};") are multi-line. For
            // duplicates, putIfAbsent keeps the first version.
            if (!isMultiLine) {
                // 单行类型 - 仅存入一行即可
                types.putIfAbsent(typeName, line + "\n");
                continue;
            }

            // 多行类型 - 找到对应的 "}" 或 "};" 结束标记
            int blockStart = pos[0] - 1; // 当前行的索引（即 trimmed 对应的索引）
            int depth = 1; // 已包含当前行的 "{"
            // Depth tracking spans nested object types. The lines "interface Foo {", "a: {", "b:
            // string", "}", "}" move depth 1→2→2→1→0, and the block is all five lines. If the
            // input ends first, the block runs to the last line.
            while (pos[0] < lines.length && depth > 0) {
                String innerTrimmed = lines[pos[0]].trim();
                pos[0]++;
                // Only a line that trims to exactly "}" or "};" closes a level, and any line
                // ending in "{" opens one.
                if (innerTrimmed.equals("}") || innerTrimmed.equals("};")) {
                    depth--;
                } else if (innerTrimmed.endsWith("{")) {
                    depth++;
                }
            }

            // 只在类型尚未记录时存入（重复版本取第一个）
            if (!exists) {
                // The block runs from the declaration line through its closing line inclusive,
                // with the original indentation kept.
                StringBuilder block = new StringBuilder();
                for (int i = blockStart; i < pos[0]; i++) {
                    block.append(lines[i]).append("\n");
                }
                types.put(typeName, block.toString());
            }
        }
    }

    /**
     * 将合并结果渲染为标准 .d.ts 格式：
     * <pre>
     * declare global {
     *     namespace $ {
     *         namespace A { ... }
     *         namespace B { ... }
     *     }
     * }
     * export {};
     * </pre>
     */
    private static String renderMerged(LinkedHashMap<String, LinkedHashMap<String, String>> merged) {
        // Estimate capacity based on content size
        int capacity = 64;
        // The size is only a starting capacity: 64 plus, for each block, its length plus 32 for
        // headers and tabs.
        for (LinkedHashMap<String, String> types : merged.values()) {
            for (String block : types.values()) {
                capacity += block.length() + 32;
            }
        }
        StringBuilder sb = new StringBuilder(capacity);

        // 开始 "declare global {"
        sb.append("declare global {\n");

        // namespace $ {
        sb.append("\tnamespace $ {\n");

        // Namespaces come out in the order first seen across all inputs, each with a tab-indented
        // header and closing brace.
        for (Map.Entry<String, LinkedHashMap<String, String>> nsEntry : merged.entrySet()) {
            sb.append("\t\tnamespace ").append(nsEntry.getKey()).append(" {\n");

            // Blocks are appended verbatim, so their indentation is whatever the input had, not
            // the tabs used for the headers.
            for (String block : nsEntry.getValue().values()) {
                // block 已含各行的缩进
                sb.append(block);
            }

            sb.append("\t\t}\n");
        }

        // 关闭 "$"、"declare global"
        sb.append("\t}\n");
        sb.append("}\n");

        // export {}
        sb.append("export {};");
        return sb.toString();
    }
}
