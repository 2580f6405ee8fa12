/*
 * Loads third-party SDK content from a database into a script-modules directory by calling a
 * service class that is found by name at runtime and reached only through reflection. The caller
 * passes the target directory. Reflection and invocation failures are logged and rethrown as
 * RuntimeException with the cause kept. The elapsed time is logged whether or not the call
 * succeeds.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

public final class ThirdpartSdkMergeExecutor {

    private static final Logger log = Logs.getLogger();

    private ThirdpartSdkMergeExecutor() {}

    /**
     * 通过反射调用 ThirdpartService.loadSdkFromDB(File) 方法，将SDK合并到目标目录。
     *
     * @param workingScriptModulesDir SDK合并目标目录
     */
    public static void mergeFromDbToScriptModulesDir(File workingScriptModulesDir) {
        log.info("load thirdpart sdk start...");
        final long ts = System.currentTimeMillis();
        // The null check runs after the start log and timestamp, so a null argument still produces
        // the "end" log line from the finally block.
        if (null == workingScriptModulesDir) {
            throw new IllegalArgumentException("workingScriptModulesDir is null");
        }
        try {
            Class<?> clazz = Class.forName("kd.bos.kingscript.sdk.ThirdpartService");
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // The constructor and the method may be non-public, so both are made accessible before
            // use; a fresh service instance is created on every call.
            constructor.setAccessible(true);
            Object serviceInstance = constructor.newInstance();
            Method method = clazz.getDeclaredMethod("loadSdkFromDB", File.class);
            method.setAccessible(true);
            method.invoke(serviceInstance, workingScriptModulesDir);
        } catch (ClassNotFoundException e) {
            log.error("ClassNotFound: kd.bos.kingscript.sdk.ThirdpartService", e);
            throw new RuntimeException("ThirdpartService class not found", e);
        } catch (NoSuchMethodException e) {
            log.error("NoSuchMethod: loadSdkFromDB(File)", e);
            throw new RuntimeException("Method loadSdkFromDB(File) not found", e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside loadSdkFromDB so the log and the rethrown cause
            // show the real failure rather than the reflection wrapper.
            Throwable target = e.getTargetException();
            log.error("loadSdkFromDB invocation failed: " + target.getMessage(), target);
            throw new RuntimeException("loadSdkFromDB invocation failed", target);
        }  catch (Exception e) {
            log.error("loadSdkFromDB fail: " + e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            log.info("load thirdpart sdk end, used {} ms.", System.currentTimeMillis() - ts);
        }
    }

}
