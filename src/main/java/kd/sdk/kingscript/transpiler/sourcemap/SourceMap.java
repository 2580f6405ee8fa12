/*
 * decode runs parse and wraps the result. parse takes the mappings member out of JSON text, or
 * uses the text itself, and then checks every character against the base64 letters plus ',' and
 * ';'. In non-strict mode any runtime failure, null included, yields an empty mappings string.
 */
package kd.sdk.kingscript.transpiler.sourcemap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The VLQ mappings of a source map, read from a v3 source map JSON text or from a bare mappings string.
 */
public class SourceMap {

    private final String mappings;

    private SourceMap(String mappings) {
        this.mappings = mappings;
    }

    /**
     * @param text   a v3 source map JSON text (starts with '{') or a bare mappings string
     * @param strict false: malformed input gives empty mappings; true: it throws IllegalArgumentException
     */
    public static SourceMap decode(String text, boolean strict) {
        try {
            return new SourceMap(parse(text));
        } catch (RuntimeException e) {
            if (strict) {
                // An IllegalArgumentException passes through unchanged; any other runtime
                // exception, such as one from the JSON parser, is wrapped.
                throw e instanceof IllegalArgumentException ? e : new IllegalArgumentException("Invalid source map", e);
            }
            // Gives an empty string, never null, so getMappings is always safe to read.
            return new SourceMap("");
        }
    }

    private static String parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Source map is null");
        }
        // Trimming lets surrounding whitespace through, so "  {...}" is still read as JSON.
        String trimmed = text.trim();
        String mappings = trimmed;
        if (trimmed.startsWith("{")) {
            JSONObject json = JSON.parseObject(trimmed);
            Object value = json.get("mappings");
            // Missing, null and non-string mappings, such as a number, are all rejected.
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("Source map has no mappings");
            }
            mappings = (String) value;
        }
        // Example: "AAAA;AACA" passes, "AA A" fails at index 2, and '=' padding is rejected. An
        // empty string passes and gives empty mappings.
        for (int i = 0; i < mappings.length(); i++) {
            char c = mappings.charAt(i);
            if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9'
                    || c == '+' || c == '/' || c == ',' || c == ';')) {
                throw new IllegalArgumentException("Invalid mappings character '" + c + "' at " + i);
            }
        }
        return mappings;
    }

    public String getMappings() {
        return mappings;
    }

    @Override
    public String toString() {
        return mappings;
    }
}
