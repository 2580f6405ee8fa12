package kd.sdk.kingscript.lib.thirdpart;

/**
 * 描述：第三方库类型枚举。
 * 根据脚本路径区分脚本的解析与合并方式。
 *
 */
public enum SdkEnum {

    /** index.d.ts 模块入口声明 */
    INDEX_DTS,

    /** index_reference.d.ts 引用声明 */
    REFERENCE_DTS,

    /** js 包文件 */
    JS_EXPORT,

    /** .d.ts 声明文件 */
    TS_EXPORT,

    /** 聚合声明（namespace X {...}）全局命名空间类型（-index.d.ts） */
    JAR_NAMESPACE,

    /** TypeScript 文件 */
    TS_FILE;

}
