/*
 * Unpacks one SDK .tgz into a destination directory and chooses between two modes from the
 * module's settings. Base modules, native TS types and entities without a parent module name are
 * unpacked almost verbatim. Only their package.json "types" is redirected to index_reference.d.ts,
 * and each visited file is reported to the shared IndexDTSMerger. All other modules are walked
 * twice through TgzUtil with different TgzVisit callbacks. The first pass merges package.json and
 * reads the class and export lists into the DependenciesTSEntity. The second pass collects
 * declaration files and hands index.d.ts, together with that now-filled entity, to the
 * IndexDTSMerger.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.util.FileUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseTsTgz {
    private static final Logger logger = LoggerFactory.getLogger(ParseTsTgz.class);

    // 输入的参数
    private final String tgzFilePath;
    /**
     * Supplies the module settings that select the extraction mode. The first pass of the two-pass
     * mode also writes the class and export lists into this entity.
     */
    private final DependenciesTSEntity depenTSEntity;
    private final String destDirPath;
    /**
     * Comes from the entity's parent package name at construction time and is passed to every
     * TgzUtil.build call.
     */
    private final String moduleName;
    /**
     * Shared across archives so that declaration files from each extraction are collected in one
     * place.
     */
    private final IndexDTSMerger indexDTSMerger;


    /**
     * The first argument becomes the destination directory, and every later step writes beneath
     * it.
     */
    public ParseTsTgz(String libPathLeaf, String tgzFilePath,
                      DependenciesTSEntity depenTSEntity, IndexDTSMerger indexDTSMerger) {
        this.destDirPath = libPathLeaf;
        this.tgzFilePath = tgzFilePath;
        this.depenTSEntity = depenTSEntity;
        this.indexDTSMerger = indexDTSMerger;
        this.moduleName = depenTSEntity.getParentPackageName();

    }

    public void extractTgzFile() throws IOException {
        extractTgz();
    }

    /**
     * 读取 tar 包中当前条目的配置文件，忽略空行和 # 开头的注释行
     */
    public static List<String> readConfigBytes(TarArchiveInputStream tarIn, String configFileName) throws IOException {
        // Works on the tar entry the stream is currently positioned at. A name that does not end
        // with configFileName, or a directory entry, fails with FileNotFoundException.
        TarArchiveEntry entry = tarIn.getCurrentEntry();
        if (!entry.getName().endsWith(configFileName) || entry.isDirectory()) {
            throw new FileNotFoundException("config file is not found: " + configFileName);
        }
        List<String> dataList = new ArrayList<>();
        // Reads only up to the end of the current tar entry, as TarArchiveInputStream reports
        // end-of-stream there, and decodes the bytes as UTF-8.
        List<String> lineList = IOUtils.readLines(tarIn, StandardCharsets.UTF_8);
        for (String line : lineList) {
            // Each line is trimmed before it is tested and stored: "  a.B  " is kept as "a.B",
            // while "  # note" is dropped.
            line = line.trim();
            if (!line.isEmpty()) {
                if (line.startsWith("#")){
                    continue;
                }
                dataList.add(line);
            }

        }
        return dataList;
    }


    /**
     * 读取指定路径的配置文件，忽略空行和 # 开头的注释行
     */
    public static List<String> loadConfigByPath(String configPath) {

        List<String> dataList = new ArrayList<>();

        // 清洗路径里面的 ... ../ 转义字符
        configPath = FileUtil.cleanString(configPath);
        // 读取文件内容
        try (BufferedReader reader = new BufferedReader(new FileReader(Paths.get(configPath).toFile()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank and '#' lines are tested on the trimmed text, but kept lines are stored
                // untrimmed, unlike readConfigBytes.
                if (!line.trim().isEmpty()) {
                    if (line.trim().startsWith("#")) {
                        continue;
                    }
                    dataList.add(line);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return dataList;
    }

    private void extractTgz() {

        // 使用Files类的createDirectories()方法来创建包括所有必需的父目录的文件夹
        Path path = Paths.get(this.destDirPath);
        // Missing parent directories are created too, so any depth of destination path works.
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // For example, mark "@cosmic", name "bos-util" and sub-module "sdk-bos-util" give
        // "@cosmic::bos-util::sdk-bos-util", which matches below and selects copy-only mode.
        String key = depenTSEntity.getParentModuleMark() + "::" + depenTSEntity.getParentModuleName() + "::" + depenTSEntity.getSubModuleName();
        if (StringUtils.isEmpty(depenTSEntity.getParentModuleName()) ||
                key.equals("@cosmic::bos-script::sdk-bos-kingscript") ||
                key.equals("@cosmic::bos-util::sdk-bos-util") ||
                key.equals("@cosmic::bos-framework::sdk-bos-framework") ||
                key.equals("@cosmic::bos-test::sdk-bos-test") ||
                key.equals("@cosmic::bos-thirdpart::sdk-bos-thirdpart") ||
                "NATIVE_TS".equals(depenTSEntity.getTsType())) {
            this.extractTgzOnlyCopy();
        } else {
            // The order matters: the first pass fills the entity's class and export lists before
            // the second pass passes the entity to copyIndexDTs.
            this.extractTgzBefore();
            this.extractTgzAfter();
        }


    }


    private void extractTgzBefore() {

        // A true return skips the entry, so this pass only processes package.json and the two
        // config files.
        TgzVisit tgzVisit = new TgzVisit() {
            @Override
            public boolean visitSkip(File file, TarArchiveInputStream tarIn) {
                return !file.getName().equals("package.json") &&
                        !file.getName().equals(SDKOutConfigEnum.ALL_JAVA_CLASS_CONFIG.configName) &&
                        !file.getName().equals(SDKOutConfigEnum.EXPORT_TS_TYPE_CONFIG.configName);
            }

            @Override
            public boolean visitPackage(File file, TarArchiveInputStream tarIn) {
                // 合并package.json
                try {
                    // Merges the archive's package.json into the entity through TSMerger; nothing
                    // here writes it to disk.
                    TSMerger.mergerPackageConfig(depenTSEntity, tarIn, file);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return true;
            }

            @Override
            public boolean visitAllClassConfig(File file, TarArchiveInputStream tarIn) {
                // 读取 all_java_class_config
                try {
                    List<String> allClassList = readConfigBytes(tarIn, file.getName());
                    // The list overwrites any earlier value on the entity. The extracted copy at
                    // this file path is then deleted so it does not remain in the output.
                    depenTSEntity.setAllClassList(allClassList);

                    //删除原始文件
                    Files.deleteIfExists(Paths.get(file.getCanonicalPath()));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return true;
            }

            @Override
            public boolean visitExportConfig(File file, TarArchiveInputStream tarIn) {
                // 读取导出类型配置
                try {
                    List<String> exportClassList = readConfigBytes(tarIn, file.getName());
                    // Unlike the class config, this file is not deleted after reading, and pass
                    // two does not skip it.
                    depenTSEntity.setExportClassList(exportClassList);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return true;
            }

        };
        TgzUtil.build(this.tgzFilePath, this.destDirPath, moduleName).iterator(tgzVisit);
    }


    private void extractTgzAfter() {

        TgzVisit tgzVisit = new TgzVisit() {
            @Override
            public void visitFile(String parentModulePath, File file, TarArchiveInputStream tarIn) {
                // Every visited file is reported to the merger before the default handling runs.
                indexDTSMerger.collectDTS(file);
                super.visitFile(parentModulePath, file, tarIn);
            }

            @Override
            public boolean visitSkip(File file, TarArchiveInputStream tarIn) {
                return getSkipMark(file);
            }

            @Override
            public boolean visitIndexDTS(File file, TarArchiveInputStream tarIn) {
                try {
                    // index.d.ts is not copied as is; its content goes through the merger with the
                    // entity that pass one filled.
                    indexDTSMerger.copyIndexDTs(depenTSEntity, tarIn);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return true;
            }

            @Override
            public boolean visitIndexJS(File file, TarArchiveInputStream tarIn) {
                // copy 文件
                copyFile(file, tarIn);
                return true;
            }

            @Override
            public boolean visitFileToLocalAppendConditional(File file) {
                // Reports true only for names ending in ".js" or ".d.ts".
                return file.getName().endsWith(".js") || file.getName().endsWith(".d.ts");
            }
        };
        TgzUtil.build(this.tgzFilePath, this.destDirPath, moduleName).iterator(tgzVisit);
    }

    /**
     * Used by pass two to skip package.json and the class config, both of which pass one already
     * handled.
     */
    public static boolean getSkipMark(File file) {
        return file.getName().equals("package.json") || file.getName().equals(SDKOutConfigEnum.ALL_JAVA_CLASS_CONFIG.configName);
    }

    private void extractTgzOnlyCopy() {

        // Copy-only mode: there is a single pass, and both index files are copied unchanged.
        TgzVisit tgzVisit = new TgzVisit() {
            @Override
            public void visitFile(String parentModulePath, File file, TarArchiveInputStream tarIn) {
                indexDTSMerger.collectDTS(file);
                super.visitFile(parentModulePath, file, tarIn);
            }

            @Override
            public boolean visitIndexDTS(File file, TarArchiveInputStream tarIn) {
                // copy 文件
                copyFile(file, tarIn);
                return true;
            }

            @Override
            public boolean visitIndexJS(File file, TarArchiveInputStream tarIn) {
                // copy 文件
                copyFile(file, tarIn);
                return true;
            }

            @Override
            public boolean visitPackage(File file, TarArchiveInputStream tarIn) {
                // 将 package.json 的 types 替换为 index_reference.d.ts
                try {
                    // Reads the whole current package.json entry into memory before parsing it as
                    // JSON.
                    String packageStr = readTarEntryAsString(tarIn);

                    JSONObject packageJson = JSONObject.parseObject(packageStr);
                    // Any existing "types" value is replaced; all other fields are kept and
                    // re-serialised with indentation.
                    packageJson.put("types", "index_reference.d.ts");
                    String formatJson = JSON.toJSONString(packageJson, SerializerFeature.PrettyFormat);

                    // 将修改后的内容保存回文件
                    try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                        writer.write(formatJson);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return true;
            }

            private String readTarEntryAsString(TarArchiveInputStream tarIn) throws IOException {
                ByteArrayOutputStream out = new ByteArrayOutputStream(32768);
                int len;
                byte[] buffer = new byte[32768];
                // read returns -1 at the end of the current tar entry, so this collects only that
                // entry's bytes.
                while ((len = tarIn.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        };
        TgzUtil.build(this.tgzFilePath, this.destDirPath, moduleName).iterator(tgzVisit);
    }


}
