// Stands in for the host platform's third-party SDK service (reached by name); not part of the library.
package kd.bos.kingscript.sdk;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copies the SDK files of the folder named by kingscript.stub.thirdpartSdk.dir into a working
 * script_modules copy; nothing when unset.
 */
public class ThirdpartService {

    public ThirdpartService() {
    }

    public void loadSdkFromDB(File scriptModulesDir) throws IOException {
        String dir = System.getProperty("kingscript.stub.thirdpartSdk.dir");
        if (dir == null || dir.isEmpty()) {
            return;
        }
        File src = new File(dir);
        if (!src.isDirectory()) {
            throw new IOException("Third-party SDK folder not found: " + src.getAbsolutePath());
        }
        FileUtils.copyDirectory(src, scriptModulesDir);
    }
}
