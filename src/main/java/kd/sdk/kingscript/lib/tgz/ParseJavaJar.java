/*
 * Reads an SDK package's settings and its TypeScript .tgz archive from either a jar or an unpacked
 * module directory; a source path ending in ".jar" is opened as a zip, and any other path is
 * treated as a directory. In both layouts the settings file is "script/sdk_module_config". It
 * holds key=value lines, which are parsed into a DependenciesTSEntity. getTgz builds that entity
 * from the settings. extractSDK then copies the first matching .tgz into the output directory and
 * records its path in a list attached to the same entity.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.sdk.kingscript.util.FileUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseJavaJar {

    private static final Logger logger = LoggerFactory.getLogger(ParseJavaJar.class);

    /**
     * 父模块名称， key和key值
     */
    public static final String SDK_USE_CONFIG_PARENT_MODULE_NAME = "parent_module_name";
    /**
     * 子模块名称， key和key值
     */
    public static final String SDK_USE_CONFIG_SUB_MODULE_NAME = "sub_module_name";
    /**
     * 父模块路径标识， key和key值
     */
    public static final String SDK_USE_CONFIG_PARENT_MODULE_MARK = "parent_module_mark";
    /**
     * sdk_module_config 文件名称
     */
    public static final String SDK_MODULE_CONFIG = "sdk_module_config";
    /**
     * ts类型：：   key 和字符串
     */
    public static final String SDK_USE_CONFIG_TS_TYPE = "ts_type";


    /**
     * 从java.lib 结构是 提取sdk config 数据和tgz压缩包
     * @param jarFile 目标 promotion-serviceruntime.jar 路径
     * @param entry  sdk 中 tgz 压缩包  @cosmic/bos-platform.tgz
     * @param targetOut 目标输出根目录
     * @param sdkOutPathList  保存输出 tgz 压缩包路径
     */
    private static void extractSDKWithJavaLib(ZipFile jarFile, ZipEntry entry, String targetOut, List<String> sdkOutPathList) {


        // Only the last path segment of the entry is kept: "script/@cosmic/bos-platform.tgz" with
        // targetOut "/out" becomes "/out/bos-platform.tgz". The archive's folder structure is
        // therefore flattened.
        String tgzFileName = new File(entry.getName()).getName();
        String outTgz = targetOut + File.separator + tgzFileName;
        // 清洗路径里面的... .. 等转义字符
        outTgz = FileUtil.cleanString(outTgz);

        // 提取tgz字节流到输出目录中
        try (
                InputStream inputStream = jarFile.getInputStream(entry);
                FileOutputStream outputStream = new FileOutputStream(outTgz);) {

            // Copies the entry in 1 KB chunks until read reports no more data; an existing output
            // file is overwritten.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The path is recorded only after the copy succeeds, because any failure above throws
        // first.
        sdkOutPathList.add(outTgz);
    }

    /**
     * 从 sdk_module_config 中提取sdk config 数据
     *
     * @param reader                 文件流
     * @param sdkDataWithJavaJarDto  保存解析出的 sdk config 数据
     */
    public static void extractConfigWithJavaLib(BufferedReader reader, DependenciesTSEntity sdkDataWithJavaJarDto) {
        // Blank lines and unknown keys are skipped, so lines in any other format are ignored. A
        // key that appears twice keeps its last value.
        String line;
        try {
            while ((line = reader.readLine()) != null) {

                if (StringUtils.isEmpty(line)) {
                    continue;
                }
                // Splits on every '=', and only the first two parts are used: "ts_type=A=B" stores
                // "A". For "ts_type=", split drops the trailing empty string and returns a
                // one-element array.
                String[] valueArr = line.split("=");
                String paramKey = valueArr[0];
                //处理解析 空值
                if (SDK_USE_CONFIG_PARENT_MODULE_NAME.equals(paramKey)) {
                    // A recognised key with no value after '=' aborts the whole parse; the same
                    // check repeats for each of the four keys.
                    if (valueArr.length < 2) {
                        throw new RuntimeException("sdk_module_config:parent_module_name : null");
                    }
                    sdkDataWithJavaJarDto.setParentModuleName(valueArr[1]);
                } else if (SDK_USE_CONFIG_SUB_MODULE_NAME.equals(paramKey)) {
                    if (valueArr.length < 2) {
                        throw new RuntimeException("sdk_module_config:sub_module_name : null");
                    }
                    sdkDataWithJavaJarDto.setSubModuleName(valueArr[1]);
                } else if (SDK_USE_CONFIG_PARENT_MODULE_MARK.equals(paramKey)) {
                    if (valueArr.length < 2) {
                        throw new RuntimeException("sdk_module_config:parent_module_mark : null");
                    }
                    sdkDataWithJavaJarDto.setParentModuleMark(valueArr[1]);
                } else if (SDK_USE_CONFIG_TS_TYPE.equals(paramKey)) {
                    if (valueArr.length < 2) {
                        throw new RuntimeException("sdk_module_config:ts_type : null");
                    }
                    sdkDataWithJavaJarDto.setTsType(valueArr[1]);
                }

            }
        } catch (Exception e) {
            // Read errors and the missing-value errors above both leave here as a RuntimeException
            // that wraps the original.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null both when the settings file is absent and when an IOException occurs, which is
     * only logged. RuntimeExceptions from parsing still propagate to the caller.
     */
    public static DependenciesTSEntity getTgz(String source) {
        DependenciesTSEntity sdkEntity;
        try {
            if (source.endsWith(".jar")) {
                sdkEntity = getTgzForJar(source);
            } else {
                sdkEntity = getModuleTgz(source);
            }
        } catch (IOException e) {
            logger.error(e.getMessage());
            return null;
        }
        return sdkEntity;
    }

    private static DependenciesTSEntity getTgzForJar(String sourceFileJar) throws IOException {
        try (ZipFile zipFile = new ZipFile(sourceFileJar)) {
            // Zip entry names use '/' on every platform, so the lookup path is written literally
            // rather than with File.separator.
            ZipEntry sdkModuleConfigEntry = zipFile.getEntry("script/" + SDK_MODULE_CONFIG);
            // 无sdk_module_config 文件
            if (sdkModuleConfigEntry == null) {
                return null;
            }
            DependenciesTSEntity sdkDataWithJavaJarDto = new DependenciesTSEntity();

            // No charset is given, so the settings bytes are decoded with the platform default
            // charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(sdkModuleConfigEntry)))) {
                ParseJavaJar.extractConfigWithJavaLib(reader, sdkDataWithJavaJarDto);
            }
            return sdkDataWithJavaJarDto;
        }
    }

    private static DependenciesTSEntity getModuleTgz(String libJarPath) throws IOException {

        // For "/x/@cosmic/mod" this resolves to "/x/@cosmic/mod/script/sdk_module_config". A
        // directory with that name counts as absent.
        Path sdkModuleConfigPath = Paths.get(libJarPath, "script", SDK_MODULE_CONFIG);
        File sdkModuleConfigFile = sdkModuleConfigPath.toFile();
        // 无sdk_module_config 文件
        if (!sdkModuleConfigFile.exists() || !sdkModuleConfigFile.isFile()) {
            return null;
        }
        DependenciesTSEntity sdkDataWithJavaJarDto = new DependenciesTSEntity();
        try (BufferedReader reader = new BufferedReader(new java.io.FileReader(sdkModuleConfigFile.getAbsolutePath()))) {
            ParseJavaJar.extractConfigWithJavaLib(reader, sdkDataWithJavaJarDto);
        }
        return sdkDataWithJavaJarDto;
    }




    /**
     * 解析java.lib 和 kingscript jar下 sdk中的 tgz 包和config 数据
     * @param sourceFile             sdk 路径， /xx/java.lib/xxx.push-xxxx.jar  或 /xxx/kingscript.jar/@xxxx
     * @param targetOut              目标输出根目录 /xxx/sdk.lib
     * @param sdkDataWithJavaJarDto  提取sdk_module_config 数据
     */
    public static void extractSDK(String sourceFile, String targetOut, DependenciesTSEntity sdkDataWithJavaJarDto) {
        // Dispatches on the same ".jar" suffix test as getTgz. Checked IO failures become
        // unchecked here, so callers see a RuntimeException.
        try {
            if (sourceFile.endsWith(".jar")) {
                extractSDKWithJavaLib(sourceFile, targetOut, sdkDataWithJavaJarDto);
            } else {
                extractSDKWithModule(sourceFile, targetOut, sdkDataWithJavaJarDto);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * @param sourceFileJar         /xx/java.lib/xxx.push-xxxx.jar
     * @param targetOut             输出根目录
     * @param sdkDataWithJavaJarDto sdk数据
     */
    private static void extractSDKWithJavaLib(String sourceFileJar, String targetOut, DependenciesTSEntity sdkDataWithJavaJarDto) throws IOException {

        List<String> sdkOutPathList = new ArrayList<>();
        // The list is attached before searching, so the entity gets an empty list when no archive
        // is found.
        sdkDataWithJavaJarDto.setSdkOutPathList(sdkOutPathList);

        try (ZipFile zipFile = new ZipFile(sourceFileJar);) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only entries under "script/@" ending in ".tgz" qualify. The loop stops at the
                // first one in zip entry order, so at most one archive is extracted per jar.
                if (name.startsWith("script/@") && name.endsWith(".tgz")) {
                    extractSDKWithJavaLib(zipFile, entry, targetOut, sdkOutPathList);
                    break;
                }
            }
        }

    }

    private static void extractSDKWithModule(String sourceFile, String targetOut, DependenciesTSEntity sdkDataWithJavaJarDto) throws IOException {
        try {

            List<String> sdkOutPathList = new ArrayList<>();
            sdkDataWithJavaJarDto.setSdkOutPathList(sdkOutPathList);


            // A missing "script" directory, or one that cannot be listed, returns silently with
            // the empty list already attached.
            File tgzParentDir = Paths.get(sourceFile, "script").toFile();
            if (!tgzParentDir.exists()) {
                return;
            }
            File[] files = tgzParentDir.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".tgz")) {
                    String outTgz = targetOut + File.separator + file.getName();
                    // Files.copy is called without a replace option, so it throws
                    // FileAlreadyExistsException if the target exists. That exception is rethrown
                    // wrapped in a RuntimeException.
                    Files.copy(file.toPath(), Paths.get(outTgz));
                    sdkOutPathList.add(outTgz);
                    // listFiles has no defined order, so when several .tgz files exist, which one
                    // is copied is not fixed.
                    break;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }


}
