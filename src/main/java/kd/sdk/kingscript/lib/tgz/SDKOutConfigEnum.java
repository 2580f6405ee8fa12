/*
 * Each constant pairs an SDK configuration entry with the file name, held in configName, under
 * which that entry appears inside a package tgz.
 */
package kd.sdk.kingscript.lib.tgz;

/**
 * SDK configuration files inside a package tgz; they are never written to script_modules.
 */
public enum SDKOutConfigEnum {

    ALL_JAVA_CLASS_CONFIG("all_java_class_config"),
    EXPORT_TS_TYPE_CONFIG("export_ts_type_config"),
    DECLARE_TS_TYPE_CONFIG("declare_ts_type_config"),
    AUTO_REPLACE_ANY_CONFIG("auto_replace_any_config"),
    AUTO_REPLACE_ANY_JDK_CONFIG("auto_replace_any_jdk_config");

    /** The entry's file name. */
    public final String configName;

    SDKOutConfigEnum(String configName) {
        this.configName = configName;
    }
}
