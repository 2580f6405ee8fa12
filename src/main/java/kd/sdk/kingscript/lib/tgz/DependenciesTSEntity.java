/*
 * Holds what is known about one jar's bundled TypeScript sdk, set through its setters. Two methods
 * derive values: getParentPackageName gives the package directory name, and getSdkPath picks the
 * tgz file to parse.
 */
package kd.sdk.kingscript.lib.tgz;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DependenciesTSEntity {
  private static final Logger logger = LoggerFactory.getLogger(DependenciesTSEntity.class);

  private String parentModuleName;

  private String parentModuleMark;

  private String subModuleName;

  private List<String> sdkOutPathList;

  private List<String> tsDepenList;

  private LocalDateTime buildTime;

  private List<String> allClassList;

  private List<String> exportClassList;

  private String tsType;

  public String getTsType() {
    return tsType;
  }

  public void setTsType(String tsType) {
    this.tsType = tsType;
  }

  public List<String> getExportClassList() {
    return exportClassList;
  }

  public void setExportClassList(List<String> exportClassList) {
    this.exportClassList = exportClassList;
  }

  public List<String> getAllClassList() {
    return allClassList;
  }

  public void setAllClassList(List<String> allClassList) {
    this.allClassList = allClassList;
  }

  public List<String> getTsDepenList() {
    return tsDepenList;
  }

  public void setTsDepenList(List<String> tsDepenList) {
    this.tsDepenList = tsDepenList;
  }

  public LocalDateTime getBuildTime() {
    return buildTime;
  }

  public void setBuildTime(LocalDateTime buildTime) {
    this.buildTime = buildTime;
  }

  public String getParentModuleMark() {
    return parentModuleMark;
  }

  public void setParentModuleMark(String parentModuleMark) {
    this.parentModuleMark = parentModuleMark;
  }

  public String getParentModuleName() {
    return parentModuleName;
  }

  public void setParentModuleName(String parentModuleName) {
    this.parentModuleName = parentModuleName;
  }

  public String getParentPackageName() {
    if (parentModuleMark != null && !parentModuleMark.isEmpty()) {
      return parentModuleMark + "/" + parentModuleName;
    }
    return parentModuleName;
  }

  public String getSubModuleName() {
    return subModuleName;
  }

  public void setSubModuleName(String subModuleName) {
    this.subModuleName = subModuleName;
  }

  public void setSdkOutPathList(List<String> sdkOutPathList) {
    this.sdkOutPathList = sdkOutPathList;
  }

  /**
   * Returns the first listed tgz path and logs a warning when more than one is listed. A null or
   * empty list logs a warning and returns null.
   */
  public String getSdkPath() {
    if (null != sdkOutPathList && sdkOutPathList.size() > 0) {
      if (sdkOutPathList.size() > 1) {
        logger.warn("the number of sdk tgz packages exceeds one");
        logger.warn(JSONObject.toJSONString(sdkOutPathList));
      }
      return sdkOutPathList.get(0);
    } else {
      logger.warn("the number of sdk tgz packages is empty");
    }
    return null;
  }
}
