/*
 * Plain mutable holder filled in step by step during compilation; every field but the exports map
 * starts null until its setter runs.
 */
package kd.sdk.kingscript.engine.compile;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.transpiler.model.ImportDeclaration;

/**
 * The result of compiling one script: source, target JS, source mapping, imports and exports.
 */
public class CompileResult {

    private String source;

    private String scriptPath;

    /**
     * Final and insertion-ordered: callers add exports through getExports rather than replacing
     * the map, and they come back in the order added.
     */
    private final Map<String, Object> exports = new LinkedHashMap<>();

    private String target;

    private String sourceMapping;

    private List<ImportDeclaration> importDeclarations;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(String scriptPath) {
        this.scriptPath = scriptPath;
    }

    /**
     * Never null, mutable.
     */
    public Map<String, Object> getExports() {
        return exports;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getSourceMapping() {
        return sourceMapping;
    }

    public void setSourceMapping(String sourceMapping) {
        this.sourceMapping = sourceMapping;
    }

    /**
     * Null until setImportDeclarations runs; the list is stored as given, not copied.
     */
    public List<ImportDeclaration> getImportDeclarations() {
        return importDeclarations;
    }

    public void setImportDeclarations(List<ImportDeclaration> importDeclarations) {
        this.importDeclarations = importDeclarations;
    }

    @Override
    public String toString() {
        // Prints only the path and the exports.
        return "CompileResult{scriptPath=" + scriptPath + ", exports=" + exports + '}';
    }
}
