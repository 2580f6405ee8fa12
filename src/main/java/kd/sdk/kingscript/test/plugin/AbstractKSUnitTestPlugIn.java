/*
 * Base plug-in that keeps test method names in an insertion-ordered set, so a name registered
 * twice appears once and the names stay in registration order.
 */
package kd.sdk.kingscript.test.plugin;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The base class of a script's unit-test plug-in (a script class extends it through Super): registerTestMethods adds
 * the names of the test methods to getTestMethods(); the hooks do nothing unless overridden.
 */
public abstract class AbstractKSUnitTestPlugIn implements IKSUnitTestPlugIn {

	/**
	 * getTestMethods returns this live set rather than a copy, so subclasses can add names to it
	 * directly.
	 */
	private final Set<String> testMethods = new LinkedHashSet<>();

	@Override
	public Set<String> getTestMethods() {
		return testMethods;
	}

	@Override
	public void registerTestMethods() {
	}

	@Override
	public void beforeClass() {
	}

	@Override
	public void afterClass() {
	}
}
