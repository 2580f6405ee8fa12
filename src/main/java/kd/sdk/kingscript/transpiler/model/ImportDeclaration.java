/*
 * Models one import statement as a module source plus its specifiers, and answers lookups over the
 * specifiers' local and imported names. Instance methods treat a null specifier list as empty, so
 * they return an empty list or false instead of failing. The static helpers work over a list of
 * declarations. filterBySource keeps those whose source matches exactly. findBlackListed maps each
 * local name that a per-source blacklist forbids to the source it was imported from. Equality and
 * hashing use both fields.
 */
package kd.sdk.kingscript.transpiler.model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * TS 编译的信息
 */
@SuppressWarnings({"unused"})
public class ImportDeclaration {

    // Module specifier as written; every lookup compares it with String.equals, so case and
    // spelling must match exactly.
    private String source;
    private List<ImportSpecifier> specifiers;

    public ImportDeclaration() {
    }

    public ImportDeclaration(String source, List<ImportSpecifier> specifiers) {
        this.source = source;
        this.specifiers = specifiers;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public List<ImportSpecifier> getSpecifiers() {
        return specifiers;
    }

    public void setSpecifiers(List<ImportSpecifier> specifiers) {
        this.specifiers = specifiers;
    }

    /**
     * 返回所有 local 名称的列表
     *
     * @return java.util.List<java.lang.String>
     */
    public List<String> getLocalNames() {
        if (specifiers == null) {
            return Collections.emptyList();
        }
        // Specifiers without a local name are dropped; order and duplicates are kept.
        return specifiers.stream().map(ImportSpecifier::getLocal)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 是否有 local 变量
     */
    public boolean hasLocal(String localName) {
        if (specifiers == null || localName == null) {
            return false;
        }
        // Compares against local names only, so an import bound under a different local name
        // matches on that local name, not on the imported one.
        return specifiers.stream().anyMatch(s -> localName.equals(s.getLocal()));
    }

    /**
     * 是否存在 imported
     */
    public boolean hasImported(String importedName) {
        if (specifiers == null || importedName == null) {
            return false;
        }
        return specifiers.stream().anyMatch(s -> importedName.equals(s.getImported()));
    }

    /**
     * 返回所有 source 为 @source 的列表
     */
    public static List<ImportDeclaration> filterBySource(List<ImportDeclaration> declarations, String source) {
        if (declarations == null || source == null) {
            return Collections.emptyList();
        }
        // A declaration whose source is null never matches; the result is a new list, not a view
        // of the input.
        return declarations.stream().filter(d -> source.equals(d.getSource())).collect(Collectors.toList());
    }

    /**
     * 查找命中黑名单的 local 名称<br/>
     *
     * @param declarations ImportDeclaration 列表
     * @param blackList    黑名单 <moduleName, List<globalVarName>>
     */
    public static Map<String, String> findBlackListed(List<ImportDeclaration> declarations,
                                                      Map<String, List<String>> blackList) {
        // Returned as a mutable HashMap, even when nothing matched or the inputs were null or
        // empty.
        Map<String, String> matched = new HashMap<>();
        if (declarations == null || blackList == null || blackList.isEmpty()) {
            return matched;
        }
        for (ImportDeclaration decl : declarations) {
            if (decl.getSpecifiers() == null) {
                continue;
            }
            String source = decl.getSource();
            // The blacklist is keyed by exact source, so a source missing from it, or mapped to an
            // empty list, contributes nothing.
            List<String> restrictedNames = blackList.get(source);
            if (restrictedNames == null || restrictedNames.isEmpty()) {
                continue;
            }
            for (ImportSpecifier spec : decl.getSpecifiers()) {
                String local = spec.getLocal();
                // Matching is on the local name. For example, blacklist {m: [a]} and a declaration
                // from m with locals a and c yields {a: m}. If two declarations bind the same
                // local name, the later one's source overwrites the earlier.
                if (local != null && restrictedNames.contains(local)) {
                    matched.put(local, source);
                }
            }
        }
        return matched;
    }

    @Override
    public String toString() {
        return "ImportDeclaration{" +
                "source='" + source + '\'' +
                ", specifiers=" + specifiers +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // ImportDeclaration.
        if (o == null || getClass() != o.getClass()) return false;
        ImportDeclaration that = (ImportDeclaration) o;
        return Objects.equals(source, that.source) && Objects.equals(specifiers, that.specifiers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, specifiers);
    }
}
