/*
 * Env switches the script engine between two setups by writing JVM system properties, and
 * remembers which one ran in a static flag. autoSetupEnv re-reads the kingscript.cosmic.oldVersion
 * property and calls one of the two setup methods. setupCosmicEnv enables the engine and fills in
 * default class names for storage, account, debug and validation, but only where a property is
 * still unset, so values passed earlier on the command line win. setupOldCosmicEnv forces a file
 * store, turns the cost Collector on and calls a static initializer by reflection.
 * isKingScriptEnable reads the enable switch that both setups write.
 */
package kd.sdk.kingscript.config;

import java.lang.reflect.Method;
import java.util.function.Supplier;

import kd.sdk.kingscript.lib.store.ScriptStoreType;
import kd.sdk.kingscript.monitor.cost.Collector;

import org.apache.commons.lang3.StringUtils;

/**
 * 环境初始化.
 */
public final class Env {

    @ConfigurableItem(desc = "当前是否未旧苍穹版本(支持2023-10-28之前的版本，用于开发环境)")
    private static final String KINGSCRIPT_OLD_COSMIC = "kingscript.cosmic.oldVersion";
    /**
     * Read once at class load; autoSetupEnv re-reads it, and each setup method overwrites it, so
     * isOldCosmic reports the latest setup that ran.
     */
    private static boolean oldCosmic = Boolean.parseBoolean(System.getProperty(KINGSCRIPT_OLD_COSMIC, "false"));

    @ConfigurableItem(desc = "苍穹环境下是否启用(初始化)脚本引擎的开关")
    public static final String KINGSCRIPT_ENABLE = "kingscript.service.enable";

    public static boolean isProdMode() {
        // The key is the tenant code plus "_env.type"; for tenant code "t1" it reads
        // "t1_env.type", and only the exact text "prod" gives true.
        String key = AccountProvider.get().getTenantCode() + "_env.type";
        return "prod".equals(System.getProperty(key));
    }

    public static void autoSetupEnv() {
        oldCosmic = Boolean.parseBoolean(System.getProperty(KINGSCRIPT_OLD_COSMIC, "false"));
        if (oldCosmic) {
            setupOldCosmicEnv();
        } else {
            setupCosmicEnv();
        }
    }

    public static void setupCosmicEnv() {
        oldCosmic = false;
        System.setProperty(KINGSCRIPT_ENABLE, "true");

        // The store type and its db class are written together, and only when no store type is
        // set; if a store type was given, the db class is left alone.
        if (System.getProperty("kingscript.store.type", "").isEmpty()) {
            System.setProperty("kingscript.store.type", ScriptStoreType.DB.name());
            System.setProperty("kingscript.store.type.db.class", "kd.bos.form.plugin.KingScriptStore");
        }
        if (System.getProperty("kingscript.script.version.store", "").isEmpty()) {
            System.setProperty("kingscript.script.version.store", "kd.sdk.bos.config.ScriptVersionStoreOfRedis");
        }
        if (System.getProperty("kingscript.accountProvider", "").isEmpty()) {
            System.setProperty("kingscript.accountProvider", "kd.sdk.bos.config.AccountProviderImpl");
        }
        if (System.getProperty("kingscript.debug.WsMessagePusher", "").isEmpty()) {
            System.setProperty("kingscript.debug.WsMessagePusher", "kd.bos.devportal.script.npm.ScriptPushMessageHandle");
        }
        if (System.getProperty("kingscript.debug.WsMessagePusher.vscode", "").isEmpty()) {
            System.setProperty("kingscript.debug.WsMessagePusher.vscode", "kd.bos.kingscript.openapi.debug.VSCodePushMessageHandle");
        }
        if (System.getProperty("kingscript.debug.ThreadLocalRestorer", "").isEmpty()) {
            System.setProperty("kingscript.debug.ThreadLocalRestorer", "kd.sdk.bos.config.DebugThreadLocalRestorerImpl");
        }
        if (System.getProperty("kingscript.debug.DebugInfoRegistry", "").isEmpty()) {
            System.setProperty("kingscript.debug.DebugInfoRegistry", "kd.sdk.kingscript.debug.client.registry.RedisDebugInfoRegistryImpl");
        }
        if (System.getProperty("kingscript.debug.WsClientRegistryStore", "").isEmpty()) {
            System.setProperty("kingscript.debug.WsClientRegistryStore", "kd.sdk.kingscript.debug.ws.registry.RedisWsClientRegistryStoreImpl");
        }
        if (System.getProperty("kingscript.validator.generic", "").isEmpty()) {
            System.setProperty("kingscript.validator.generic", "kd.sdk.bos.config.TypeScriptISVValidator");
        }
    }

    public static void setupOldCosmicEnv() {
        Collector.setEnabled(true);
        oldCosmic = true;
        System.setProperty(KINGSCRIPT_ENABLE, "true");
        // Unlike setupCosmicEnv, this overwrites any store type already set.
        System.setProperty("kingscript.store.type", ScriptStoreType.FILE.name());
        try {
            // Any failure here (class or method not found, or an exception from the call) is
            // printed and swallowed, so the preheat property below is still set.
            Class<?> cls = Class.forName("kd.sdk.bos.launch.ProjectInitializer");
            Method setEnvInitialize = cls.getMethod("setEnvInitialize", String.class);
            setEnvInitialize.invoke(null, "@env/initialize");
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.setProperty("kingscript.preheat.editor.modules", "@cosmic/bos-script");
    }

    public static boolean isOldCosmic() {
        return oldCosmic;
    }

    public static boolean isKingScriptEnable() {
        return getPropertyOrReturnTrue(() -> System.getProperty(KINGSCRIPT_ENABLE));
    }

    private static boolean getPropertyOrReturnTrue(Supplier<String> configValueSup) {
        String enable = configValueSup.get();
        // Only "false", in any letter case, disables the engine; null, blank, "true" or any other
        // text such as "no" gives true.
        if (StringUtils.isNotBlank(enable) && "false".equalsIgnoreCase(enable)) {
            return false;
        }
        return true;
    }
}
