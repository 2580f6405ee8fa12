/*
 * Evaluates scripts that use the engine's Date, BigDecimal, Long and newArray globals and checks
 * the values that come back to Java. It also calls ScriptDate members directly through their
 * ProxyExecutable form. The default time zone is set to UTC before the shared engine is made so
 * local-time results are fixed. The time-zone test changes it and restores UTC in finally, because
 * the other tests expect UTC.
 */
package kd.sdk.kingscript.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.builtins.ScriptDate;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ScriptDate and the Java-typed engine globals: Date over ScriptDate, Long, BigDecimal, newArray.
 */
class ScriptTypesTest {

    private static KingScriptEngine engine;

    @BeforeAll
    static void create() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        engine = KingScriptEngine.create();
    }

    @AfterAll
    static void close() {
        engine.close();
    }

    private static Map<?, ?> eval(String ts) {
        return (Map<?, ?>) engine.eval(ts);
    }

    /**
     * Looks up the named member, which must be a ProxyExecutable, wraps each Java argument with
     * Value.asValue and returns the raw result of executing it.
     */
    private static Object call(ScriptDate d, String name, Object... args) {
        Value[] values = new Value[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = Value.asValue(args[i]);
        }
        return ((ProxyExecutable) d.getMember(name)).execute(values);
    }

    @Test
    void dateGlobalFollowsJavaScript() {
        Map<?, ?> r = eval("const d = new Date(2024, 0, 31);"
                + " export const v = [d.getDate(), d.getDay(), d.getMonth(), d.getFullYear(), new Date(2024, 0).getTime(),"
                + " Date.UTC(2024, 0), new Date('2024-01-02').getDate(), new Date(0).toISOString(), Date.parse('2024-01-02 03:04:05'),"
                + " new Date(d).getTime() === d.getTime(), typeof Date.now()].join('|');");
        // 2024-01-31 is a Wednesday, so getDay gives 3, and months are zero-based, so getMonth
        // gives 0. In UTC, new Date(2024, 0) equals Date.UTC(2024, 0) = 1704067200000. '2024-01-02
        // 03:04:05' adds 86400000 + 3*3600000 + 4*60000 + 5000 = 97445000 to that, giving
        // 1704164645000.
        assertEquals("31|3|0|2024|1704067200000|1704067200000|2|1970-01-01T00:00:00.000Z|1704164645000|true|number", r.get("v"));
        // An unparsable date string makes the script fail with ScriptException instead of giving
        // an invalid date.
        assertThrows(ScriptException.class, () -> eval("export const d = new Date('nope');"));
    }

    @Test
    void javaDatesEnterAsDatesAndComeBackAsJavaDates() {
        eval("export function next(d) { d.setDate(d.getDate() + 1); return d; }"
                + " export function make() { return new Date(86400000); }");
        Date d = new Date(0);
        ScriptValue exports = engine.getBindings().getExport();
        // next receives and returns the very same java.util.Date, as assertSame shows, and its
        // setDate moves d from 0 to 86400000. A Date made in script comes back as a
        // java.util.Date.
        assertSame(d, exports.getMember("next").execute(d).asJavaObject());
        assertEquals(86400000L, d.getTime());
        assertEquals(new Date(86400000L), exports.getMember("make").execute().asJavaObject());
    }

    @Test
    void scriptDateFieldsAndTimeZones() {
        ScriptDate epoch = new ScriptDate(0L);
        // The epoch fell on a Thursday, so both local (UTC here) and UTC day give 4.
        assertEquals(4, call(epoch, "getDay"));
        assertEquals(4, call(epoch, "getUTCDay"));
        ScriptDate d = new ScriptDate(2024, 0, 2, 3, 4, 5, 6);
        call(d, "setMilliseconds", 5);
        assertEquals(new ScriptDate(2024, 0, 2, 3, 4, 5, 5).unwrap(), d.unwrap());
        // Null fields default to day 1 and zero time, so UTC(2024, 0, ...) is 2024-01-01T00:00Z.
        assertEquals(1704067200000L, ScriptDate.UTC(2024, 0, null, null, null, null, null));
        assertEquals(new ScriptDate(2024, 0, 1, 0, 0, 0, 0).unwrap(), new ScriptDate(2024, 0, null, null, null, null, null).unwrap());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // The offset is UTC minus local in minutes: Shanghai is UTC+8, giving -480, and New
            // York in July is on daylight time, UTC-4, giving 240.
            assertEquals(-480, call(new ScriptDate(0L), "getTimezoneOffset"));
            // toISOString always prints UTC, whatever the default zone.
            assertEquals("1970-01-01T00:00:00.000Z", call(epoch, "toISOString"));
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            assertEquals(240, call(new ScriptDate(2024, 6, 1, 0, 0, 0, 0), "getTimezoneOffset"));
        } finally {
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        }
    }

    @Test
    void javaNumberAndArrayGlobals() {
        Map<?, ?> r = eval("export const sum = new BigDecimal('1.10').add(new BigDecimal('2'));"
                + " export const big = Long.valueOf('9007199254740993'); export const ints = newArray('int', 3);"
                + " export const strs = newArray('java.lang.String', 2); strs[1] = 's';");
        // BigDecimal keeps scale, so 1.10 + 2 is 3.10 with scale 2, and BigDecimal.equals only
        // matches that exact scale.
        assertEquals(new BigDecimal("3.10"), r.get("sum"));
        // 9007199254740993 is 2^53 + 1, which a double cannot hold, so the exact long shows
        // Long.valueOf kept it out of JS numbers.
        assertEquals(9007199254740993L, r.get("big"));
        // newArray yields real Java arrays: int elements start at 0 and String elements at null,
        // and the script's strs[1] write lands in the Java array.
        assertArrayEquals(new int[3], (int[]) r.get("ints"));
        assertArrayEquals(new String[] {null, "s"}, (String[]) r.get("strs"));
    }
}
