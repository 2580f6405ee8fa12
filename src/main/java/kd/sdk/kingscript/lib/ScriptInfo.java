/*
 * An immutable record of one script: its source, version, optional compiled output and source map,
 * owner tag, script type, account and compiled version. The chained constructors set each omitted
 * field to null, except that version is derived from the text and accountId defaults to
 * "ACCOUNT_SHARED". isISV treats any non-blank owner tag outside a fixed keyword set as
 * third-party.
 */
package kd.sdk.kingscript.lib;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class ScriptInfo {

    private final String version;

    private final String script;

    private final String compileScript;

    private final String sourceMap;

    private final String isv;

    private final String scriptType;

    private final String accountId;

    private final String compiledVersion;

    public ScriptInfo(String script) {
        // The version is "V" + length + '_' + hashCode, e.g. "abc" has length 3 and hashCode
        // 96354, giving "V3_96354"; equal texts always get the same version, and a null script
        // throws here.
        this(script, "V" + script.length() + '_' + script.hashCode());
    }

    public ScriptInfo(String script, String version) {
        this(script, version, null);
    }

    public ScriptInfo(String script, String version, String isv) {
        this(script, version, isv, null, null);
    }

    public ScriptInfo(String script, String version, String isv, String compileScript, String sourceMap) {
        this(script, version, isv, compileScript, sourceMap, null);
    }

    public ScriptInfo(String script, String version, String isv, String compileScript, String sourceMap,
                      String scriptType) {
        this(script, version, isv, compileScript, sourceMap, scriptType, "ACCOUNT_SHARED");
    }

    public ScriptInfo(String script, String version, String isv, String compileScript, String sourceMap,
            String scriptType, String accountId) {
        this(script, version, isv, compileScript, sourceMap, scriptType, accountId, null);
    }

    public ScriptInfo(String script, String version, String isv, String compileScript, String sourceMap,
                      String scriptType, String accountId, String compiledVersion) {
        this.script = script;
        this.version = version;
        this.isv = isv;
        this.sourceMap = sourceMap;
        this.compileScript = compileScript;
        this.scriptType = scriptType;
        this.accountId = accountId;
        this.compiledVersion = compiledVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getScript() {
        return script;
    }

    public String getCompileScript() {
        return compileScript;
    }

    public String getSourceMap() {
        return sourceMap;
    }

    public String getScriptType() {
        return scriptType;
    }

    public String getIsv() {
        return isv;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCompiledVersion() {
        return compiledVersion;
    }

    /**
     * isv values in this set do not count as ISV; the match is exact and case-sensitive.
     */
    private final static Set<String> NON_ISV_KEYWORDS;

    static {
        NON_ISV_KEYWORDS = new HashSet<>(4);
        NON_ISV_KEYWORDS.add("kingdee");
        NON_ISV_KEYWORDS.add("kdtest");
    }


    /**
     * A null, empty or whitespace-only isv, e.g. "  ", returns false before the keyword check.
     */
    public boolean isISV() {
        if (StringUtils.isBlank(isv)) {
            return false;
        }
        return !NON_ISV_KEYWORDS.contains(isv);
    }

    @Override
    public String toString() {
        // The full script text is printed, while compileScript, sourceMap, scriptType and
        // compiledVersion are left out.
        return "ScriptInfo{" +
                "script='" + script + '\'' +
                ", version='" + version + '\'' +
                ", isv='" + isv + '\'' +
                ", accountId=" + accountId +
                '}';
    }
}
