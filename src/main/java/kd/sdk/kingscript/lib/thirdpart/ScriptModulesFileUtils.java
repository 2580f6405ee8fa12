/*
 * Thin static wrappers over commons-io and NIO for deleting, copying and replacing script_modules
 * folders.
 */
package kd.sdk.kingscript.lib.thirdpart;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;

/**
 * File operations on script_modules folders.
 */
public final class ScriptModulesFileUtils {

    private ScriptModulesFileUtils() {
    }

    /**
     * Deletes a file or a folder tree; null-safe, never throws.
     */
    public static void deleteQuietly(File file) {
        if (file != null) {
            FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Copies the folder tree of src into dst (created when missing).
     */
    public static void copyDirectory(Path src, Path dst) throws IOException {
        FileUtils.copyDirectory(src.toFile(), dst.toFile());
    }

    /**
     * Moves src to dst, deleting dst first; atomically where the file system supports it.
     */
    public static void moveReplace(File src, File dst) throws IOException {
        if (dst.exists()) {
            // forceDelete throws when the old target cannot be removed, leaving src untouched.
            // Only the move itself is atomic; the delete happens before it.
            FileUtils.forceDelete(dst);
        }
        File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // Missing parent folders are created so the move can target a new location.
            Files.createDirectories(parent.toPath());
        }
        try {
            Files.move(src.toPath(), dst.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Without atomic support a plain move is made; any other failure propagates.
            Files.move(src.toPath(), dst.toPath());
        }
    }
}
