/*
 * Expands a module-relative request into ordered candidates and tries them one by one through the
 * lib file system, returning the first hit. Earlier candidates win, so TypeScript beats JavaScript
 * and a file beats a folder index.
 */
package kd.sdk.kingscript.lib;

import java.util.Locale;

import kd.sdk.kingscript.lib.crypto.CryptoUtil;

/**
 * Candidate paths of a request: the path itself when it has a known extension, else the script
 * and index variants.
 */
public class ScriptPaths {

    private static final String[] KNOWN_EXTENSIONS = {".ts", ".js", ".mjs", ".json", CryptoUtil.CRYPTO_SUFFIX};

    private ScriptPaths() {
    }

    /**
     * @param debuggable changes nothing
     */
    public static String[] tryPaths(String basePath, boolean debuggable) {
        String base = basePath == null ? "" : basePath;
        if (base.isEmpty()) {
            return new String[]{"index.ts", "index.js"};
        }
        String lower = base.toLowerCase(Locale.ROOT);
        for (String ext : KNOWN_EXTENSIONS) {
            // The match is case-insensitive: A.TS, x.d.ts and x.enc each stay a single candidate,
            // while a/b expands to a/b.ts, a/b.js, a/b/index.ts and a/b/index.js.
            if (lower.endsWith(ext)) {
                return new String[]{base};
            }
        }
        return new String[]{base + ".ts", base + ".js", base + "/index.ts", base + "/index.js"};
    }

    /**
     * @return the first lookupPath the file system finds for the candidates of the resolved path
     */
    public static String tryLookupPath(String filePath, PathResolver pr, AbstractLibFileSystem fs, boolean debuggable) {
        for (String candidate : tryPaths(pr.scriptPath, debuggable)) {
            String lookupPath = fs.tryLookupPath(pr.moduleName, candidate);
            if (lookupPath != null) {
                return lookupPath;
            }
        }
        return null;
    }
}
