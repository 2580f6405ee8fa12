/*
 * Stateless helpers keyed on the file suffix. decrypt is an identity, so callers may route every
 * script through it.
 */
package kd.sdk.kingscript.lib.crypto;

import java.util.Locale;

/**
 * Recognises encrypted scripts by their file suffix. No decoder is provided: {@link #decrypt}
 * returns its input, so plain text passes unchanged.
 */
public class CryptoUtil {

    /**
     * File suffix of encrypted scripts (compared case-insensitively).
     */
    public static final String CRYPTO_SUFFIX = ".enc";

    private CryptoUtil() {
    }

    public static boolean isCryptoScript(String path) {
        // Null gives false, and a.ENC counts as encrypted.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(CRYPTO_SUFFIX);
    }

    public static String decrypt(String text) {
        return text;
    }
}
