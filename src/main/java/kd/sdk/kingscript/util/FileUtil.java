/*
 * Static helpers for text files and resources. save writes a string as UTF-8, creating missing
 * parent directories first. readResource and the two readString overloads read a whole stream into
 * a UTF-8 string in 4096-byte chunks. collectFiles walks a directory tree depth-first into a list
 * the caller supplies, and cleanString rewrites relative-parent sequences. No state is shared
 * between calls.
 */
package kd.sdk.kingscript.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class FileUtil {
    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void save(String path, String content) {
        try {
            File parentFile = new File(path).getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                // The result of mkdirs is ignored; if the directories cannot be made, Files.write
                // below throws and the error is wrapped.
                parentFile.mkdirs();
            }
            // With no open options, Files.write creates the file or truncates it, so earlier
            // content is replaced.
            Files.write(Paths.get(path), content.getBytes("UTF-8"));
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readResource(String resourcePath) {
        try (InputStream is = FileUtil.class.getResourceAsStream(resourcePath)) {
            return readString(is);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * This overload leaves the stream open; the caller owns it.
     */
    public static String readString(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
        // Decoding once at the end means a multi-byte character split across two reads is still
        // decoded whole.
        return os.toString("UTF-8");
    }

    public static String readString(Path path) throws IOException {
        try (InputStream is = new FileInputStream(path.toFile())) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            return os.toString("UTF-8");
        }
    }

    public static void collectFiles(File root, List<File> ret, FileFilter fileFilter) {
        // Only files reach the filter; directories are always descended into and never added.
        if (root.isFile()) {
            if (fileFilter.accept(root)) {
                ret.add(root);
            }
        } else {
            File[] files = root.listFiles();
            // A missing root, a dangling link or an unreadable directory lists null and adds nothing.
            if (files != null) {
                for (File file : files) {
                    collectFiles(file, ret, fileFilter);
                }
            }
        }
    }

    public static String cleanString(String filePath) {
        if (filePath == null) {
            return null;
        }
        // For example, "a/../b" becomes "a/#b" and "..\x" becomes "#x".
        return filePath
                .replace("../", "#")
                .replace("..\\", "#");
    }
}
