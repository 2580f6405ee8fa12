/*
 * Builds a fresh SimpleDateFormat for each call, so no formatter is shared between threads. The
 * time zone depends only on how the pattern ends.
 */
package kd.sdk.kingscript.types.builtins;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe SimpleDateFormat helpers (a new formatter per call) in the JVM default zone; a
 * pattern ending in 'Z' is formatted and parsed in UTC.
 */
public final class ScriptDateFormat {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private ScriptDateFormat() {
    }

    public static String format(Date date, String pattern) {
        return formatter(pattern).format(date);
    }

    /**
     * @throws IllegalArgumentException when the text does not match the pattern
     */
    public static Date parse(String text, String pattern) {
        try {
            // SimpleDateFormat is lenient by default and parses from the start of the text, so
            // out-of-range fields roll over and trailing text is ignored.
            return formatter(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date '" + text + "' for pattern " + pattern, e);
        }
    }

    private static SimpleDateFormat formatter(String pattern) {
        // Locale.ROOT keeps month and day names independent of the JVM's default locale.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        // Only a quoted literal Z counts: "yyyy-MM-dd'T'HH:mm:ss'Z'" uses UTC, while an unquoted Z
        // offset pattern keeps the default zone.
        if (pattern.endsWith("'Z'")) {
            f.setTimeZone(UTC);
        }
        return f;
    }
}
