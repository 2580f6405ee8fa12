package kd.sdk.kingscript.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.exception.ImportParseException;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.transpiler.model.ImportSpecifier;

import org.graalvm.polyglot.Value;

/**
 * 解析 GraalJS 传入的 import 声明
 */
public class ImportParser {

    // 单例实例
    private static volatile ImportParser INSTANCE;

    /**
     * 私有构造方法，防止外部实例化
     */
    private ImportParser() {
        // 空构造方法，单例不需要初始化字段
    }

    /**
     * 获取单例实例
     * @return ImportParser 唯一实例
     */
    public static ImportParser getInstance() {
        // Double-checked locking. INSTANCE is volatile, so a thread that sees it non-null also
        // sees it fully constructed.
        if (INSTANCE == null) {
            synchronized (ImportParser.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ImportParser();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 解析 JavaScript 导入数组为 ImportDeclaration 列表
     * @param jsImportsArray JavaScript 传入的导入数组 Value
     * @return 解析后的导入声明列表
     * @throws ImportParseException 解析失败时抛出
     */
    public List<ImportDeclaration> parse(Value jsImportsArray) {
        // 空值处理：返回空列表
        if (jsImportsArray == null) {
            // Only a Java null gives an empty list. A JS null arrives as a non-null Value and
            // fails the array check below.
            return Collections.emptyList();
        }

        // 校验是否为数组类型
        if (!jsImportsArray.hasArrayElements()) {
            throw new ImportParseException("Input is not a valid GraalJS array type");
        }

        List<ImportDeclaration> result = new ArrayList<>();

        // Every failure in the loop, including the ImportParseException for a missing source, is
        // rewrapped with a generic message, with the specific one kept as the cause.
        try {
            // 遍历数组中的每个导入声明对象
            for (int i = 0; i < jsImportsArray.getArraySize(); i++) {
                Value jsImportDecl = jsImportsArray.getArrayElement(i);

                // 跳过非对象类型的元素
                if (!isObject(jsImportDecl)) {
                    // Nulls, primitives and nested arrays are skipped silently, not reported.
                    continue;
                }

                // 提取 source 字段（必填）
                if (!jsImportDecl.hasMember("source") || jsImportDecl.getMember("source").isNull()) {
                    throw new ImportParseException("Import declaration at index " + i + " is missing the 'source' field");
                }
                // A non-string source makes asString throw, and that is rewrapped below.
                String source = jsImportDecl.getMember("source").asString();

                // 提取 specifiers 字段（可缺省）
                List<ImportSpecifier> specifiers = parseSpecifiers(jsImportDecl.hasMember("specifiers")
                        ? jsImportDecl.getMember("specifiers") : null);

                // 创建导入声明对象并添加到结果
                result.add(new ImportDeclaration(source, specifiers));
            }
        } catch (Exception e) {
            // 捕获所有解析异常并包装为自定义异常
            throw new ImportParseException("Failed to parse import declarations", e);
        }

        return result;
    }

    /**
     * 解析导入说明符数组
     * @param jsSpecifiersArray JavaScript 传入的 specifiers 数组 Value
     * @return 解析后的导入说明符列表
     */
    private List<ImportSpecifier> parseSpecifiers(Value jsSpecifiersArray) {
        // 空值处理：返回空列表
        if (jsSpecifiersArray == null || !jsSpecifiersArray.hasArrayElements()) {
            return Collections.emptyList();
        }

        List<ImportSpecifier> specifiers = new ArrayList<>();

        // 遍历 specifiers 数组中的每个元素
        for (int j = 0; j < jsSpecifiersArray.getArraySize(); j++) {
            Value jsSpec = jsSpecifiersArray.getArrayElement(j);

            // 跳过非对象类型的元素
            if (!isObject(jsSpec)) {
                continue;
            }

            // 校验 type 字段（必填）
            if (!jsSpec.hasMember("type") || jsSpec.getMember("type").isNull()) {
                // j is the position within this declaration's specifiers, not within the whole
                // import list.
                throw new ImportParseException("Import specifier at index " + j + " is missing the 'type' field");
            }

            // 校验 local 字段（必填）
            if (!jsSpec.hasMember("local") || jsSpec.getMember("local").isNull()) {
                throw new ImportParseException("Import specifier at index " + j + " is missing the 'local' field");
            }
            String type = jsSpec.getMember("type").asString();

            // 提取 imported 字段（对于 import default/namespace 可为空）
            String imported = null;
            // imported is optional, while type and local were already required above.
            if (jsSpec.hasMember("imported") && !jsSpec.getMember("imported").isNull()) {
                imported = jsSpec.getMember("imported").asString();
            }
            String local = jsSpec.getMember("local").asString();

            // 创建导入说明符对象并添加到结果
            specifiers.add(new ImportSpecifier(type, imported, local));
        }

        return specifiers;
    }

    /**
     * 判断 GraalJS Value 是否为普通对象（非数组、非基本类型）
     * @param value GraalJS API 传递的 Value
     * @return 是普通对象返回 true，否则 false
     */
    private boolean isObject(Value value) {
        if (value == null || value.isNull()) {
            return false;
        }
        // 排除基本类型和数组
        return !(value.isBoolean() || value.isNumber() || value.isString() ||
                value.hasArrayElements());
    }

    /**
     * 判断值是否可按对象成员方式访问
     * @param js JavaScript 传入的 Value
     * @return 可访问成员返回 true，否则 false
     */
    private boolean isPlainObject(Value js) {
        if (js == null) {
            return false;
        }
        try {
            // 调用 hasMember 检查对象成员，抛出 UnsupportedOperationException 则视为非普通对象
            js.hasMember("test");
            return true;
        } catch (UnsupportedOperationException ex) {
            return false;
        }
    }

    /**
     * 静态工具方法 - 使用默认实例解析导入声明
     * 方便直接调用，无需手动获取单例
     * @param jsImportsArray JavaScript 传入的导入数组 Value
     * @return 解析后的导入声明列表
     */
    public static List<ImportDeclaration> parseImports(Value jsImportsArray) {
        // All callers share the one instance, which holds no state.
        return getInstance().parse(jsImportsArray);
    }
}
