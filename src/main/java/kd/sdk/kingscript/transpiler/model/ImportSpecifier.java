/*
 * A value object for one import specifier. For example, import { a as b } gives imported "a" and
 * local "b", and import * as ns gives imported null and local "ns".
 */
package kd.sdk.kingscript.transpiler.model;

import java.util.Objects;

/**
 * One name of an import declaration. type is the Babel node type (ImportSpecifier, ImportDefaultSpecifier,
 * ImportNamespaceSpecifier); imported is null for default and namespace imports; local is the local binding.
 */
public class ImportSpecifier {

    private final String type;
    private final String imported;
    private final String local;

    public ImportSpecifier(String type, String imported, String local) {
        this.type = type;
        this.imported = imported;
        this.local = local;
    }

    public String getType() {
        return type;
    }

    public String getImported() {
        return imported;
    }

    public String getLocal() {
        return local;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an ImportSpecifier.
        if (o == null || getClass() != o.getClass()) return false;
        ImportSpecifier that = (ImportSpecifier) o;
        // All three fields take part, and nulls compare equal to nulls, matching hashCode.
        return Objects.equals(type, that.type) && Objects.equals(imported, that.imported)
                && Objects.equals(local, that.local);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, imported, local);
    }

    @Override
    public String toString() {
        return "ImportSpecifier{type='" + type + "', imported='" + imported + "', local='" + local + "'}";
    }
}
