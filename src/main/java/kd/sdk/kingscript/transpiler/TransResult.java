/*
 * Fixed once built: the constructor normalizes nulls so readers need no null checks for code,
 * imports or feature; only the source map may be null.
 */
package kd.sdk.kingscript.transpiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

/**
 * The outcome of one transpile; shared across engines and threads through the transpiler cache.
 */
public class TransResult {

    private final String code;
    private final SourceMap sourceMap;
    private final List<ImportDeclaration> importDeclarations;
    private final ScriptFeature scriptFeature;
    private final boolean skipTrans;

    public TransResult(String code, SourceMap sourceMap, List<ImportDeclaration> importDeclarations,
                       ScriptFeature scriptFeature, boolean skipTrans) {
        // Null code becomes "", which covers a null ts passed through the blank-input path.
        this.code = code == null ? "" : code;
        this.sourceMap = sourceMap;
        // The list is copied into an unmodifiable list; null or empty becomes the shared empty
        // list.
        this.importDeclarations = importDeclarations == null || importDeclarations.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(importDeclarations));
        // A null feature becomes one with two empty maps.
        this.scriptFeature = scriptFeature == null ? new ScriptFeature(null, null) : scriptFeature;
        this.skipTrans = skipTrans;
    }

    public String getCode() {
        return code;
    }

    /**
     * Null when no source mapping was asked for.
     */
    public SourceMap getSourceMap() {
        return sourceMap;
    }

    public List<ImportDeclaration> getImportDeclarations() {
        return importDeclarations;
    }

    public ScriptFeature getScriptFeature() {
        return scriptFeature;
    }

    /**
     * True only for blank input, which Babel never saw.
     */
    public boolean isSkipTrans() {
        return skipTrans;
    }
}
