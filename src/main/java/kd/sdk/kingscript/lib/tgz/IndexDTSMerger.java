/*
 * Gathers TypeScript declaration output for one package directory and writes its index files.
 * copyIndexDTs buffers the current tar entry under packageRootPath/subModule.d.ts, and collectDTS
 * records relative .d.ts paths. save then, on a background task, writes index_reference.d.ts from
 * the recorded paths and writes each buffered file without empty or "///" lines. Unless the
 * package is one of four fixed ones, it also writes index.d.ts referencing each buffered file.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexDTSMerger {
  private static final Logger logger = LoggerFactory.getLogger(IndexDTSMerger.class);
  private final HashSet<String> dts = new HashSet<String>();
  private final String packageRootPath;
  /**
   * Keyed by full output path, so a later entry for the same sub-module replaces the earlier one.
   */
  private final Map<String, byte[]> dtsMap = new ConcurrentHashMap<>();

  IndexDTSMerger(String scriptModulesDir, String moduleName) {
    packageRootPath = Paths.get(scriptModulesDir, moduleName).toString();
  }

  public void copyIndexDTs(DependenciesTSEntity depenTSEntity, TarArchiveInputStream tarIn)
      throws IOException {
    String key = packageRootPath + File.separator + depenTSEntity.getSubModuleName() + ".d.ts";
    // Reads the entry's declared size. If the stream ends early the loop stops, and the unread
    // tail of the array stays zero bytes.
    long size = tarIn.getCurrentEntry().getSize();
    byte[] data = new byte[(int) size];
    int offset = 0;
    while (offset < size) {
      int readSize = (int) (size - offset);
      int n = tarIn.read(data, offset, readSize);
      if (n == -1) {
        break;
      }
      offset += n;
    }
    dtsMap.put(key, data);
  }

  public void save() {
    // The task is not awaited, so save returns before any file is written and the caller sees no
    // error from it.
    CompletableFuture.runAsync(() -> {
      String indexPath = Paths.get(packageRootPath, "index_reference.d.ts").toString();
      // Runs first; if it throws, the rest of this task does not run.
      writeReferenceFile(indexPath, dts);

      dtsMap.entrySet().parallelStream().forEach(entry -> {
        try (FileOutputStream fos = new FileOutputStream(entry.getKey())) {
          // 去掉空行和三斜线引用指令
          List<String> newList = new ArrayList<>(100);
          String[] splits = new String(entry.getValue(), StandardCharsets.UTF_8).split("\n");
          for (String split : splits) {
            if (!split.isEmpty() && !split.startsWith("///")) {
              newList.add(split);
            }
          }
          fos.write(String.join("\n", newList).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
          logger.info("KingScript load sdk writeDTSFile {} error:{}.", entry.getKey(), ex);
        }
      });

      // These packages, and those without references, get no index.d.ts (nor dtsMap.clear()).
      String[] targets = {
          "@cosmic" + File.separator + "bos-framework",
          "@cosmic" + File.separator + "bos-script",
          "@cosmic" + File.separator + "bos-util",
          "@cosmic" + File.separator + "bos-test",
      };
      // Path.endsWith compares whole name elements, so ".../@cosmic/bos-util" matches but
      // ".../@cosmic/my-bos-util" does not.
      if (dtsMap.isEmpty() || Arrays.stream(targets).anyMatch(t -> Paths.get(packageRootPath).endsWith(t))) {
        return;
      }

      // 将d.ts集合写入到index.d.ts文件
      String indexDTSPath = Paths.get(packageRootPath, "index.d.ts").toString();
      try (FileOutputStream fos = new FileOutputStream(indexDTSPath)) {
        StringBuilder sb = new StringBuilder();
        // Only the file name is used: key ".../pkg/foo.d.ts" gives /// <reference
        // types="./foo.d.ts" />.
        dtsMap.forEach((key, value) ->
            sb.append("/// <reference types=\"./").append(Paths.get(key).getFileName().toString())
                .append("\" />\n"));
        fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
      } catch (IOException ex) {
        logger.info("KingScript load sdk writeIndexDTSFile {} error:{}.", indexDTSPath, ex);
      }

      dtsMap.clear();
    });
  }

  public void collectDTS(File file) {
    if (!file.getName().endsWith(".d.ts")) {
      return;
    }
    // With root "/cache/pkg", "/cache/pkg/lib/a.d.ts" becomes "/lib/a.d.ts", then "/lib/a", then
    // "./lib/a". Each replace acts on every occurrence.
    String dtsPath = file.getPath().replace(packageRootPath, "");
    dtsPath = dtsPath.replace("\\", "/");
    dtsPath = dtsPath.replace(".d.ts", "");
    dtsPath = "." + dtsPath;
    dts.add(dtsPath);
  }

  private void writeReferenceFile(String indexdtsDTSPath, Set<String> dtsSet) {
    if (null == indexdtsDTSPath || indexdtsDTSPath.isEmpty()) {
      return;
    }
    if (null == dtsSet || dtsSet.isEmpty()) {
      return;
    }
    try {
      // Writes one line per recorded path, ended by the platform line separator; an IO error is
      // rethrown as RuntimeException.
      try (FileWriter tmpWriter = new FileWriter(indexdtsDTSPath)) {
        dtsSet.forEach(data -> {
          try {
            tmpWriter.write("/// <reference types=\"");
            tmpWriter.write(data);
            tmpWriter.write("\" />");
            tmpWriter.write(System.lineSeparator());
            tmpWriter.flush();
          } catch (IOException ioEx) {
            throw new RuntimeException(ioEx);
          }
        });
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
