/*
 * Contract for a unit-test plug-in: register and list test methods, plus hooks run before and
 * after the class.
 */
package kd.sdk.kingscript.test.plugin;

import java.util.Set;

public interface IKSUnitTestPlugIn {
    Set<String> getTestMethods();

    void registerTestMethods();

    void beforeClass();

    void afterClass();
}
