/*
 * Builds and writes the package.json manifest for a generated declaration package. The name is
 * formed from the parent module mark, which defaults to "@default" when blank, and the submodule.
 * The manifest also holds fixed entry-point, file and keyword fields, the author, and the build
 * time formatted by the shared formatter. buildConfig produces the JSON object, and write
 * serializes it to the given path.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSONObject;

import java.io.FileWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.util.FileUtil;

import org.apache.commons.lang3.StringUtils;

public class PackageConfig {
    public static final String PACKAGE_CONFIG = "package.json";
    /**
     * The build time is written in year-month-day hour:minute:second form.
     */
    public static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String defaultParentModuleMark = "@default";

    private final String subModule;
    private final String userName;
    private final String parentModuleMark;

    private final LocalDateTime buildTime;

    public PackageConfig(String parentModuleMark, String subModule, LocalDateTime buildTime) {
        // The author comes from a JVM system property and is null when that property is not set.
        this(parentModuleMark, subModule, buildTime, System.getProperty("kingdee"));
    }

    public PackageConfig(String parentModuleMark, String subModule, LocalDateTime buildTime, String userName) {
        this.subModule = subModule;
        this.userName = userName;
        this.buildTime = buildTime;

        // StringUtils.isBlank treats null, empty and whitespace-only marks alike, so any of them
        // becomes "@default".
        this.parentModuleMark = StringUtils.isBlank(parentModuleMark) ? defaultParentModuleMark : parentModuleMark;
    }

    public JSONObject buildConfig() {
        JSONObject config = new JSONObject();
        // Example: mark "@x" with submodule "y" gives "@x/y". A blank submodule gives
        // "@x/default", and a blank mark with a blank submodule gives "@default/default".
        config.put("name", StringUtils.isBlank(subModule) ? parentModuleMark + "/default" : parentModuleMark + "/"+ subModule);
        config.put("version", "1.0.0");
        config.put("description", "");
        config.put("main", "index.js");
        config.put("types", "index_reference.d.ts");

        List<String> filesList = new ArrayList<>();
        filesList.add("**/*");
        config.put("files", filesList);
        JSONObject exportsJson = new JSONObject();
        exportsJson.put(".", "index.d.ts");
        config.put("exports", exportsJson);
        JSONObject scriptsJson = new JSONObject();
        config.put("scripts", scriptsJson);
        List<String> keywordsList = new ArrayList<>();
        keywordsList.add("kingdee");
        keywordsList.add("cosmic");
        keywordsList.add("sdk");
        keywordsList.add("bos");
        keywordsList.add("framework");
        config.put("keywords", keywordsList);
        config.put("author", userName);
        config.put("license", "MIT");
        JSONObject dependenciesJson = new JSONObject();
        config.put("dependencies", dependenciesJson);
        config.put("buildTime", formatter.format(buildTime));
        return config;
    }

    /**
     * The path is first passed through FileUtil.cleanString. Any existing file is overwritten
     * using the platform default charset, and any failure is rethrown as a RuntimeException.
     */
    public void write(String path, JSONObject config) {
        path = FileUtil.cleanString(path);
        try (FileWriter converterPackAgeConfigWriter = new FileWriter(path);) {
            converterPackAgeConfigWriter.write(config.toJSONString());
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
