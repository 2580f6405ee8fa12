/*
 * Merges the dependencies and build time of one sub-package config into a root config file on
 * disk, reading the sub-package config from the current tar entry. It also records the sub-module
 * name in a sibling properties file. If the root file is missing it is created first. The entry is
 * then spooled to a temporary JSON file beside it, both files are parsed, the temporary file is
 * deleted, and the merged root JSON is written back. The caller's entity receives the merged
 * dependency key list and the sub-package build time.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.sdk.kingscript.util.FileUtil;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class TSMerger {
    /**
     * This file sits beside newFile and gets one sub-module name appended per merge, one per line.
     */
    private static final String PACKAGE_SET_CONFIG = "package_config.properties";

    public static void mergerPackageConfig(DependenciesTSEntity depenTSEntity, TarArchiveInputStream tarIn, File newFile) throws IOException {
        // A fresh root config starts with a 1970 build time, so any sub-package build time later
        // than that replaces it during the merge below.
        if (!newFile.exists()) {
            // 如果当前根包结构不存在，依赖为空
            PackageConfig packageConfig = new PackageConfig(depenTSEntity.getParentModuleMark(),depenTSEntity.getParentModuleName(), LocalDateTime.of(1970,1,1,0,0,0));
            packageConfig.write(newFile.getAbsolutePath(), packageConfig.buildConfig());
        }

        // 读取子包依赖文件
        long nanoNum = LocalDateTime.now().getNano();
        File packageSubFile =
                Paths.get(newFile.getParent(), depenTSEntity.getSubModuleName() + "_" + nanoNum + ".json").toFile();
        new File(packageSubFile.getParent()).mkdirs();
        try (FileOutputStream fos = new FileOutputStream(packageSubFile)) {
            // This copies only the bytes of the current tar entry, because the tar stream reports
            // end of data at the entry boundary.
            IOUtils.copy(tarIn, fos);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        String rootPackageStr =
                new String(Files.readAllBytes(Paths.get(FileUtil.cleanString(newFile.getAbsolutePath()))));
        JSONObject rootPackageJson = JSONObject.parseObject(rootPackageStr);
        String subPackageStr =
                new String(Files.readAllBytes(Paths.get(FileUtil.cleanString(packageSubFile.getAbsolutePath()))));
        JSONObject sunPackageJson = JSONObject.parseObject(subPackageStr);

        // 删除子包的package.json
        if(!packageSubFile.delete()){
            throw new RuntimeException("delete packageconfig.json error: " + packageSubFile.getAbsolutePath());
        }

        // 合并依赖
        JSONObject rootDepenJson;
        // A root without a dependencies field gets an empty object, so the merge always has a
        // target.
        String rootDepenStr = rootPackageJson.getString("dependencies");
        if (StringUtils.isEmpty(rootDepenStr)) {
            rootDepenJson = new JSONObject();
        } else {
            rootDepenJson = JSONObject.parseObject(rootDepenStr);
        }

        String subDepenStr = sunPackageJson.getString("dependencies");
        // 增加依赖
        if (!StringUtils.isEmpty(subDepenStr)) {
            JSONObject subDepenJson = JSONObject.parseObject(subDepenStr);
            if(null != subDepenJson && !subDepenJson.isEmpty()){
                Set<String> depenKeySet = subDepenJson.keySet();
                // Sub-package keys overwrite root keys with the same name, and the key naming the
                // parent module itself is skipped. For example, root {"a":"1"} and sub
                // {"a":"2","m/p":"3"} with parent mark m and name p give {"a":"2"}.
                depenKeySet.forEach(key -> {
                    if (key.equals(depenTSEntity.getParentModuleMark() + "/" + depenTSEntity.getParentModuleName())) {
                        return;
                    }
                    rootDepenJson.put(key, subDepenJson.getString(key));
                });
            }
        }

        // 记录合并后的ts依赖
        List<String> tsDepenList = new ArrayList<>(rootDepenJson.keySet());
        depenTSEntity.setTsDepenList(tsDepenList);

        // 合并buildTime
        String rootBuildTimeStr = rootPackageJson.getString("buildTime");
        // The root config must carry a buildTime in PackageConfig.formatter's pattern, or parsing
        // fails here.
        LocalDateTime rootBuildTime = LocalDateTime.parse(rootBuildTimeStr, PackageConfig.formatter);

        String subBuildTimeStr = sunPackageJson.getString("buildTime");
        if(null != subBuildTimeStr){
            LocalDateTime subBuildTime = LocalDateTime.parse(subBuildTimeStr, PackageConfig.formatter);
            // The entity gets the sub-package time even when that time is earlier than the root's,
            // in which case the root keeps its own.
            depenTSEntity.setBuildTime(subBuildTime);
            if (subBuildTime.isAfter(rootBuildTime)) {
                // 取时间晚的值
                rootPackageJson.put("buildTime", subBuildTimeStr);
            }
        }

        // The merged object replaces the whole dependencies field.
        rootPackageJson.put("dependencies", rootDepenJson);
        try (FileWriter converterPackAgeConfigWriter =  new FileWriter(FileUtil.cleanString(newFile.getAbsolutePath()))) {
            String formatJson = JSON.toJSONString(rootPackageJson, SerializerFeature.PrettyFormat);
            converterPackAgeConfigWriter.write(formatJson);
            File packageSetConfigFile = new File(newFile.getParent() + File.separator + PACKAGE_SET_CONFIG);
            if (!packageSetConfigFile.exists()) {
                if (!packageSetConfigFile.createNewFile()) {
                    throw new RuntimeException("create new file error!");
                }
            }
            // The name is appended even if it is already listed, so merging the same module twice
            // adds a second line.
            String writeStr = depenTSEntity.getSubModuleName() + System.lineSeparator();
            Files.write(Paths.get(FileUtil.cleanString(packageSetConfigFile.getAbsolutePath())), writeStr.getBytes(), StandardOpenOption.APPEND);
        } catch (Exception ex) {
            // Any failure while writing either file is wrapped with the root file path.
            throw new RemoteException("merge package config error: " + newFile, ex);
        }
    }
}
