/*
 * Merges TypeScript declaration fragments from several modules into one global declaration file.
 * mergerClass stores each class's declaration strings under its namespace and resolves clashes by
 * build time: a newer build replaces older data. A class reserved by the current module is locked
 * with build time -1, so no later module can override it. mergeTsDepenList accumulates dependency
 * names, and write emits a reference line for each of them, followed by a "declare global {
 * namespace $ { ... } }" block with one nested namespace per merged namespace key.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MergerBuilder {

    /**
     * Suffixes are appended to a class name to find its companion declarations; their order here
     * is the order in which companions are stored, ahead of the root declaration.
     */
    private static final List<String> interfaceSuffixNameList = new ArrayList<>();

    static {
        interfaceSuffixNameList.add("_S");
        interfaceSuffixNameList.add("_ST");
        interfaceSuffixNameList.add("_C");
        interfaceSuffixNameList.add("$");
        interfaceSuffixNameList.add("_T");
    }

    /**
     * Eight-space indent placed before each nested namespace's opening and closing lines.
     */
    private static final String namespaceSpaces = "        ";

    private String parentModuleMark;

    private String parentModuleName;

    /**
     * Entries take the form mark/name; write skips entries that do not split into exactly two
     * parts, and the entry naming the parent module itself.
     */
    private List<String> tsDepenList = new ArrayList<>();

    /**
     * key=命名空间，value=类路径（命名空间##类名）列表
     */
    public Map<String, List<String>> mergerNameSpaceClassMap = new TreeMap<>();

    /**
     * Map<key=命名空间##类名, Long=构建时间>
     */
    public Map<String, Long> mergerClassBuildTimeMap = new HashMap<>();
    /**
     * 类和对应的所有声明数据
     */
    public Map<String, List<String>> mergerClassDataMap = new TreeMap<>();
    /**
     * 公共引用
     */
    public Map<String, String> mergerReferenceDataMap = new TreeMap<>();


    public void setParentModuleMark(String parentModuleMark) {
        this.parentModuleMark = parentModuleMark;
    }

    public void setParentModuleName(String parentModuleName) {
        this.parentModuleName = parentModuleName;
    }

    /**
     * The union goes through a HashSet, so duplicates are dropped and the earlier order is not
     * kept.
     */
    public void mergeTsDepenList(List<String> tsDepenList) {
        HashSet<String> result = new HashSet<>(this.tsDepenList);
        result.addAll(tsDepenList);
        this.tsDepenList = new ArrayList<>(result);
    }

    /**
     * Worked example: namespacePath "$::kd.bos" and class "Foo" give clazzPath "$::kd.bos##Foo" as
     * the map key and clazzUrl "kd.bos.Foo", which is checked against moduleClassSet. buildTime is
     * unboxed when a class already exists, so it must not be null in that case.
     */
    public void mergerClass(String namespacePath, Set<String> namespaceClassSet, Map<String, String> namespaceClassDataMap, Set<String> moduleClassSet, Long buildTime) {
        //新模块没有此类无需合并
        if (null == namespaceClassSet || namespaceClassSet.isEmpty()) {
            return;
        }
        namespaceClassSet.forEach(data -> {
            String clazzPath = namespacePath + "##" + data;
            String clazzUrl = namespacePath.replace("$::", "") + "." + data;
            // A null value means no earlier module has supplied this class.
            Long mergerBuildTime = mergerClassBuildTimeMap.get(clazzPath);
            if (null == mergerBuildTime) {
                //合并器中没有此类的数据，检查是否为本模块预留类
                if (moduleClassSet.contains(clazzUrl)) {
                    //预留类写入-1，之后不再被其他模块覆盖
                    mergerAddClass(clazzPath, data, namespaceClassDataMap);
                    mergerClassBuildTimeMap.put(clazzPath, -1L);
                } else {
                    mergerAddClass(clazzPath, data, namespaceClassDataMap);
                    mergerClassBuildTimeMap.put(clazzPath, buildTime);
                }
                // The path joins its namespace list only on first insertion, so later replacements
                // do not list it twice.
                List<String> clazzPathList = mergerNameSpaceClassMap.computeIfAbsent(namespacePath, k -> new ArrayList<>());
                clazzPathList.add(clazzPath);
            } else {//合并器中已有此类数据
                //预留类的数据不再替换
                if (mergerBuildTime.equals(-1L)) {
                    return;
                }
                //检查是否本模块预留类
                if (moduleClassSet.contains(clazzUrl)) {
                    //预留类优先：删除合并器中此类所有数据后重新写入，并以-1标记
                    mergerDeleteClass(clazzPath);
                    mergerAddClass(clazzPath, data, namespaceClassDataMap);
                    mergerClassBuildTimeMap.put(clazzPath, -1L);
                    return;
                }
                // An equal or older build keeps the existing data; for example, stored 100 against
                // incoming 100 keeps the first module's declarations.
                if (buildTime > mergerBuildTime) {
                    mergerDeleteClass(clazzPath);
                    mergerAddClass(clazzPath, data, namespaceClassDataMap);
                    mergerClassBuildTimeMap.put(clazzPath, buildTime);
                }
            }
        });

    }

    /**
     * Appends each present suffix variant in suffix-list order, then the root declaration. For
     * example, with "Foo_S" and "Foo$" present the list becomes [Foo_S, Foo$, Foo]. Callers that
     * replace a class delete the old list first, because this method only appends.
     */
    private void mergerAddClass(String clazzPath, String clazzName, Map<String, String> namespaceClassDataMap) {
        interfaceSuffixNameList.forEach(data -> {
            String key = clazzName + data;
            String suffixMember = namespaceClassDataMap.get(key);
            if (null == suffixMember) {
                return;
            }
            List<String> suffixDataList = mergerClassDataMap.computeIfAbsent(clazzPath, k -> new ArrayList<>());
            suffixDataList.add(suffixMember);
        });
        //合并根接口数据
        String member = namespaceClassDataMap.get(clazzName);
        List<String> dataList = mergerClassDataMap.computeIfAbsent(clazzPath, k -> new ArrayList<>());
        dataList.add(member);
    }

    /**
     * Removes only the declaration list; the namespace list entry stays, and the caller overwrites
     * the build time.
     */
    private void mergerDeleteClass(String clazzPath) {
        mergerClassDataMap.remove(clazzPath);
    }

    /**
     * Returns before the file is opened, so nothing is written, when either map is empty.
     * Namespaces come out in sorted key order, because both maps are TreeMaps. IOExceptions inside
     * the lambdas are wrapped in RuntimeException, and the outer catch wraps again.
     */
    public void write(File indexDTSFile) {
        if (null == mergerNameSpaceClassMap || mergerNameSpaceClassMap.isEmpty()) {
            return;
        }
        if (null == mergerClassDataMap || mergerClassDataMap.isEmpty()) {
            return;
        }
        //输出到文件
        try (FileWriter writer = new FileWriter(indexDTSFile);) {
            if (tsDepenList != null && !tsDepenList.isEmpty()) {
                tsDepenList.forEach(data -> {
                    try {
                        // Example: "@a/b" produces /// <reference types="../../@a/b" />, unless
                        // "@a" and "b" equal the parent module mark and name.
                        String[] strArr = data.split("/");
                        if (strArr.length != 2) {
                            return;
                        }
                        if (strArr[0].equals(parentModuleMark) && strArr[1].equals(parentModuleName)) {
                            return;
                        }
                        writer.write("/// <reference types=\"../../");
                        writer.write(data);
                        writer.write("\" />");
                        writer.write(System.lineSeparator());
                    } catch (IOException ioException) {
                        throw new RuntimeException(ioException);
                    }
                });
            }
            writer.write("declare global {");
            writer.write(System.lineSeparator());
            writer.write("  ");
            writer.write("  ");
            writer.write("namespace $ {");
            writer.write(System.lineSeparator());
            mergerNameSpaceClassMap.forEach((key, clazzPathList) -> {
                if (null == clazzPathList || clazzPathList.isEmpty()) {
                    return;
                }
                // For key "$::kd.bos", the second element is "kd.bos", which becomes the nested
                // namespace name.
                String[] npArr = key.split("::");
                try {
                    writer.write(namespaceSpaces);
                    writer.write("namespace ");
                    writer.write(npArr[1]);
                    writer.write("{");
                    writer.write(System.lineSeparator());
                    writer.flush();
                } catch (IOException ioException) {
                    throw new RuntimeException(ioException);
                }
                clazzPathList.forEach(clazzPath -> {
                    // Each path in a namespace list has a data entry, because mergerAddClass
                    // always adds at least the root declaration.
                    List<String> clazzDataList = mergerClassDataMap.get(clazzPath);
                    clazzDataList.forEach(clazzData -> {
                        try {
                            writer.write(clazzData);
                            writer.write(System.lineSeparator());
                            writer.flush();
                        } catch (IOException ioException) {
                            throw new RuntimeException(ioException);
                        }
                    });

                });
                try {
                    writer.write(namespaceSpaces);
                    writer.write("}");
                    writer.write(System.lineSeparator());
                } catch (IOException ioException) {
                    throw new RuntimeException(ioException);
                }
            });
            writer.write("  ");
            writer.write("  ");
            writer.write("}");
            writer.write(System.lineSeparator());
            writer.write("}");
            writer.write(System.lineSeparator());
            // The empty export makes the file a module, which TypeScript requires for a "declare
            // global" block.
            writer.write("export {};");
            writer.flush();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * A later call with the same typeName replaces the earlier data; entries are kept sorted by
     * type name.
     */
    public void mergerReference(String typeName, String data) {
        mergerReferenceDataMap.put(typeName, data);
    }
}
