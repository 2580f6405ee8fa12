/*
 * Builds a script tree in a shared temp directory, points the host store at it, presets one
 * property and a request context, then runs Env.autoSetupEnv once before every test. Each test
 * reads the properties and Env flags left behind, or evaluates through that store, so the setup
 * order matters: a value preset after autoSetupEnv would prove nothing about being kept.
 */
package kd.sdk.kingscript.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.engine.KingScriptEngine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On the current host platform: Env.autoSetupEnv() names the host's store, version store and account provider
 * without overriding what is already set, and an engine then runs on them. Needs a JVM of its own (class-level state).
 */
class CosmicEnvTest {

	@TempDir
	static Path root;

	@BeforeAll
	static void setup() throws IOException {
		Files.createDirectories(root.resolve("@demo/app/x"));
		Files.writeString(root.resolve("@demo/app/package.json"), "{\"name\":\"@demo/app\"}");
		Files.writeString(root.resolve("@demo/app/x/a.ts"), "import {b} from './b'; export const r = b + 1;");
		Files.writeString(root.resolve("@demo/app/x/b.ts"), "export const b = 41;");
		// Where the host store reads scripts from, so @demo/app resolves to the files written
		// above.
		System.setProperty("kingscript.stub.dbStore.root", root.toString());
		// Set before autoSetupEnv so a test can check that it is kept rather than replaced.
		System.setProperty("kingscript.validator.generic", "preset.Validator");
		// Tenant t1 and account a1 are what the prod-mode and account checks below read.
		RequestContext.set(new RequestContext("t1", "a1"));
		Env.autoSetupEnv();
	}

	@Test
	void setsHostDefaultsKeepingPresetValues() {
		assertEquals("DB", System.getProperty("kingscript.store.type"));
		assertEquals("kd.bos.form.plugin.KingScriptStore", System.getProperty("kingscript.store.type.db.class"));
		assertEquals("kd.sdk.bos.config.ScriptVersionStoreOfRedis", System.getProperty("kingscript.script.version.store"));
		assertEquals("kd.sdk.bos.config.AccountProviderImpl", System.getProperty("kingscript.accountProvider"));
		assertEquals("preset.Validator", System.getProperty("kingscript.validator.generic"));
		assertFalse(Env.isOldCosmic());
		assertTrue(Env.isKingScriptEnable());
	}

	@Test
	void engineRunsOnHostStoreForRequestAccount() {
		try (KingScriptEngine engine = KingScriptEngine.create()) {
			// a.ts adds 1 to the 41 exported by b.ts, giving r = 42.
			assertEquals(Map.of("r", 42), Map.copyOf((Map<?, ?>) engine.evalPath("@demo/app/x/a.ts")));
		}
		// The account comes from the request context set in setup.
		assertEquals("a1", AccountProvider.get().getAccountId());
	}

	@Test
	void prodModeIsReadForRequestTenant() {
		System.setProperty("_env.type", "prod");
		// A key without the tenant prefix is ignored; with t1, the request's tenant, prod mode is
		// read.
		assertFalse(Env.isProdMode());
		System.setProperty("t1_env.type", "prod");
		assertTrue(Env.isProdMode());
	}
}
