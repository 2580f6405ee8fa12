/*
 * Decides what happens to each extracted tar entry: a subclass overrides boolean hooks to skip an
 * entry or take over particular files, and anything not handled is copied from the tar stream to
 * disk. visitFile checks the hooks in a fixed order and drops five SDK config files by name
 * without writing them. It then copies the entry, appending to or overwriting the target as
 * visitFileToLocalAppendConditional decides. The base hooks all return false, so by default every
 * other file is overwritten with the entry's bytes.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TgzVisit {
    public void visitFile(String parentModulePath, File file, TarArchiveInputStream tarIn){
        // visitSkip is checked first, so it can suppress even the config files and special names
        // handled below.
        if(visitSkip(file, tarIn)){
            return;
        }
        // The package.json and index hooks consume the entry only when they return true; false
        // falls through to the normal copy.
        if (file.getName().equals("package.json") && visitPackage(file, tarIn) ){
            return;
        }
        // visitFile never writes these config files to disk, whatever the hooks return.
        if (file.getName().equals(SDKOutConfigEnum.ALL_JAVA_CLASS_CONFIG.configName)) {
            return;
        }
        if (file.getName().equals(SDKOutConfigEnum.EXPORT_TS_TYPE_CONFIG.configName)) {
            return;
        }
        if (file.getName().equals(SDKOutConfigEnum.DECLARE_TS_TYPE_CONFIG.configName)) {
            return;
        }
        if (file.getName().equals(SDKOutConfigEnum.AUTO_REPLACE_ANY_CONFIG.configName)) {
            return;
        }
        if (file.getName().equals(SDKOutConfigEnum.AUTO_REPLACE_ANY_JDK_CONFIG.configName)) {
            return;
        }
        if (file.getName().equals("index.d.ts") && visitIndexDTS(file, tarIn)) {
            return;
        }
        if (file.getName().equals("index.js") && visitIndexJS(file,tarIn)){
            return;
        }
        // Only entries that no earlier check consumed reach this point.
        if(visitFileToLocalAppendConditional(file)){
            copyFileAppend(file, tarIn);
        }else {
            copyFile(file, tarIn);
        }
    }

    /**
     *
     * 不需要去遍历的一些文件，此标记为true会跳过visitFile
     */
    public boolean visitSkip(File file, TarArchiveInputStream tarIn){ return  false; }

    public boolean visitPackage(File file, TarArchiveInputStream tarIn){ return false; }

    public boolean visitAllClassConfig(File file, TarArchiveInputStream tarIn){ return false; }

    public boolean visitExportConfig(File file, TarArchiveInputStream tarIn){ return false; }

    public boolean visitIndexDTS(File file, TarArchiveInputStream tarIn){ return  false; }

    public boolean visitIndexJS(File file, TarArchiveInputStream tarIn){ return  false; }
    /**
     *
     * 增加文件追写，而不是覆盖，查到项目目录文件，如果有则追写，如果无则新写
     */
    public boolean visitFileToLocalAppendConditional(File file){ return  false;}

    /**
     * Each thread gets one 64 KiB buffer that every copy on that thread reuses, and it also sets
     * the output stream's buffer size.
     */
    private static final ThreadLocal<byte[]> BUFFER = ThreadLocal.withInitial(() -> new byte[1024 * 64]);

    /**
     *
     * 复制文件到本地destFile目标路径
     */
    public void copyFile(File file, TarArchiveInputStream tarIn){
        byte[] buffer = BUFFER.get();
        // Files.newOutputStream with no options creates the file or truncates an existing one.
        try(BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(file.toPath()), buffer.length)) {
            int len;
            // read returns -1 at the end of the current tar entry, so the loop copies exactly one
            // entry. Only bos is closed, which leaves tarIn open for the next entry.
            while((len = tarIn.read(buffer)) != -1){
                bos.write(buffer, 0, len);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     *
     * 增加文件追写，而不是覆盖，查到项目目录文件，如果有则追写，如果无则新写
     */
    public void copyFileAppend(File file, TarArchiveInputStream tarIn){
        byte[] buffer = BUFFER.get();
        // Append mode creates a missing file or adds to the end of an existing one.
        try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, true), buffer.length)) {
            int len;
            while((len = tarIn.read(buffer)) != -1){
                bos.write(buffer, 0, len);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
