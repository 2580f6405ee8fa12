/*
 * Unpacks a gzip-compressed tar archive entry by entry, maps each entry to a path under a
 * destination directory, and hands each non-directory entry to a TgzVisit to write or process.
 * build sets the archive path, destination directory and module name, which iterator then reads.
 * getFile renames the leading "package" part of entry names to the module name, rejects paths that
 * resolve outside the destination, and creates parent directories.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import kd.sdk.kingscript.util.FileUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TgzUtil{
    private String tgzPath;
    private String destDirPath;
    private String moduleName;

    public String getTgzPath() {
        return tgzPath;
    }

    public void setTgzPath(String tgzPath) {
        this.tgzPath = tgzPath;
    }

    public String getDestDirPath() {
        return destDirPath;
    }

    public void setDestDirPath(String destDirPath) {
        this.destDirPath = destDirPath;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }


    public static TgzUtil build(String tgzPath, String destDirPath, String moduleName){
        TgzUtil tgzUtil = new TgzUtil();
        tgzUtil.setTgzPath(tgzPath);
        tgzUtil.setDestDirPath(destDirPath);
        tgzUtil.setModuleName(moduleName);
        return tgzUtil;
    }

    public void iterator(TgzVisit tgzVisit){
        String path = getTgzPath();
        // A null or blank archive path makes iterator return without doing anything rather than
        // fail.
        if(null == path || path.trim().isEmpty()){
            return;
        }
        try (FileInputStream fis = new FileInputStream(path);
             TarArchiveInputStream tarIn = new TarArchiveInputStream( new GZIPInputStream(fis)) ) {
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextEntry()) != null) {
                // getFile runs before the directory check, so directory entries are also checked
                // against the destination even though they are never visited.
                File newFile = getFile(getDestDirPath(), getModuleName(), entry);
                if (entry.isDirectory()) {
                    continue;
                }
                String parentModulePath = destDirPath + File.separator + getModuleName();
                // The visitor reads the entry's bytes from tarIn, which is positioned at the
                // current entry, so the stream has to stay open until visitFile returns.
                tgzVisit.visitFile(parentModulePath, newFile, tarIn);
            }
        }catch (Exception ex){
            // Any failure, including an entry that resolves outside the destination, ends the
            // whole iteration.
            throw new RuntimeException(ex);
        }
    }

    private static File getFile(String destDirPath, String moduleName, TarArchiveEntry entry) {
        String fileName = FileUtil.cleanString(entry.getName());
        destDirPath = FileUtil.cleanString(destDirPath);
        // For example, "package/lib/a.js" with module name "foo" becomes "foo/lib/a.js".
        if (fileName.startsWith("package")) {
            fileName = moduleName + fileName.substring("package".length());
        }
        File destDir = new File(destDirPath);
        File newFile = new File(destDirPath + File.separator+ fileName);
        String destDirCanonical;
        String newFileCanonical;
        try {
            destDirCanonical = destDir.getCanonicalPath();
            newFileCanonical = newFile.getCanonicalPath();
            // Comparing canonical paths resolves ".." and links, so an entry like "../x" is
            // refused. Appending the separator stops a sibling such as "dest2" from passing as a
            // prefix of "dest".
            if (!newFileCanonical.startsWith(destDirCanonical + File.separator)
                    && !newFileCanonical.equals(destDirCanonical)) {
                throw new IOException("Entry is outside of the target dir: " + entry.getName());
            }
        }catch (IOException e){
            throw new RuntimeException(e);
        }

        // isDirectory is true only when the path already exists as a directory; otherwise only the
        // parent directories are created, and the file itself is left for the visitor to write.
        if (newFile.isDirectory()) {
            newFile.mkdirs();
        } else {
            new File(newFile.getParent()).mkdirs();
        }
        return newFile;
    }

}
