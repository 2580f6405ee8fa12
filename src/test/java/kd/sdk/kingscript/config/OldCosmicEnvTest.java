/*
 * Turns on the old-version flag and checks that Env.autoSetupEnv replaces a preset DB store type
 * with FILE, names @env/initialize for the host and leaves the account provider unset; also checks
 * how the enable flag reads its values.
 */
package kd.sdk.kingscript.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.sdk.bos.launch.ProjectInitializer;

import org.junit.jupiter.api.Test;

/**
 * On the old host platform: kingscript.cosmic.oldVersion makes Env.autoSetupEnv() force the file store and hand
 * the env initialize script to the host; flags with the default account provider. Needs a JVM of its own.
 */
class OldCosmicEnvTest {

	@Test
	void oldVersionForcesFileStoreAndEnvInitialize() {
		System.setProperty("kingscript.cosmic.oldVersion", "true");
		System.setProperty("kingscript.store.type", "DB");
		Env.autoSetupEnv();
		assertEquals("FILE", System.getProperty("kingscript.store.type"));
		assertTrue(Env.isOldCosmic());
		assertEquals("@env/initialize", ProjectInitializer.getEnvInitialize());
		assertNull(System.getProperty("kingscript.accountProvider"));
	}

	@Test
	void enableFlag() {
		// FALSE turns scripting off, while no and an absent property both leave it on.
		System.setProperty(Env.KINGSCRIPT_ENABLE, "FALSE");
		assertFalse(Env.isKingScriptEnable());
		System.setProperty(Env.KINGSCRIPT_ENABLE, "no");
		assertTrue(Env.isKingScriptEnable());
		System.clearProperty(Env.KINGSCRIPT_ENABLE);
		assertTrue(Env.isKingScriptEnable());
	}
}
