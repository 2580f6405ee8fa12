/*
 * Presents a java.util.Date to scripts as a JavaScript-style Date object. The static methods play
 * the parts of Date.parse, Date.UTC and Date.now, and getMember hands out a ProxyExecutable for
 * each prototype name in PROTOTYPE_FUNCTIONS. Getters and setters work on the wrapped Date through
 * a Calendar cached per instance, in the default time zone or in UTC, chosen by whether the member
 * name contains "UTC". Setters change the wrapped Date in place and return the new epoch
 * milliseconds. hasMember and getMemberKeys report exactly that set, and every name in it has a
 * case in getMember.
 */
package kd.sdk.kingscript.types.builtins;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;

import kd.sdk.annotation.SdkScriptBound;
import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.wrapper.ScriptProxyWrapper;
import kd.sdk.kingscript.util.ImmutableSet;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

@SdkScriptBound("/resources/asset/engine/initialize_script.js")
@SdkScriptWrapper(scriptName = "Date", javaType = Date.class)
public final class ScriptDate implements ScriptProxyWrapper<Date> {

    /**
     * Every entry here has a case in getMember; any other key makes getMember throw.
     */
    private static final Set<String> PROTOTYPE_FUNCTIONS = ImmutableSet.of(
            "toString",
            "toDateString",
            "toLocaleDateString",
            "toTimeString",
            "toLocaleTimeString",
            "toLocaleString",
            "valueOf",
            "getTime",
            "getFullYear",
            "getUTCFullYear",
            "getMonth",
            "getUTCMonth",
            "getDate",
            "getUTCDate",
            "getDay",
            "getUTCDay",
            "getHours",
            "getUTCHours",
            "getMinutes",
            "getUTCMinutes",
            "getSeconds",
            "getUTCSeconds",
            "getMilliseconds",
            "getUTCMilliseconds",
            "getTimezoneOffset",
            "setTime",
            "setMilliseconds",
            "setUTCMilliseconds",
            "setSeconds",
            "setUTCSeconds",
            "setMinutes",
            "setUTCMinutes",
            "setHours",
            "setUTCHours",
            "setDate",
            "setUTCDate",
            "setMonth",
            "setUTCMonth",
            "setFullYear",
            "setUTCFullYear",
            "toUTCString",
            "toISOString",
            "toJSON",
            "compareTo"
    );


    //<editor-fold des="静态方法">
    public static ScriptDate sharedOf(Date date) {
        // The given Date is wrapped without copying, so setters called from a script also change
        // the caller's Date.
        return new ScriptDate(date);
    }

    public static long parse(String s) {
        // Returns the epoch milliseconds of parseDate's result, so its length rules decide which
        // pattern is used.
        return parseDate(s).getTime();
    }

    public static long UTC(int year, int monthIndex,
                           Integer date, Integer hours, Integer minutes, Integer seconds, Integer ms) {
        // Assembles the fields the same way as the component constructor but reads them in UTC, so
        // the two give the same milliseconds only when the default zone is UTC.
        return ofTimeInMillis(true, year, monthIndex, date, hours, minutes, seconds, ms);
    }

    public static long now() {
        return System.currentTimeMillis();
    }
    //</editor-fold>

    private static long ofTimeInMillis(boolean utc, int year, int monthIndex,
                                       Integer date, Integer hours, Integer minutes, Integer seconds, Integer ms) {
        // Starts from cleared fields in the default zone, so a null day is 1 and any other null
        // field is zero, as in JS. monthIndex is zero-based like Calendar.MONTH, so 0 is January.
        Calendar cc = Calendar.getInstance();
        // Without clear, any omitted field would keep the current time that Calendar.getInstance
        // filled in.
        cc.clear();
        if (utc) {
            // The zone is set before any field, so getTimeInMillis reads every field in UTC.
            cc.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        cc.set(Calendar.YEAR, year);
        cc.set(Calendar.MONTH, monthIndex);
        if (date != null) {
            cc.set(Calendar.DATE, date);
        }
        if (hours != null) {
            cc.set(Calendar.HOUR_OF_DAY, hours);
        }
        if (minutes != null) {
            cc.set(Calendar.MINUTE, minutes);
        }
        if (seconds != null) {
            cc.set(Calendar.SECOND, seconds);
        }
        if (ms != null) {
            cc.set(Calendar.MILLISECOND, ms);
        }
        // Calendar is lenient by default, so out-of-range parts roll over; for example, monthIndex
        // 12 lands in January of year + 1.
        return cc.getTimeInMillis();
    }

    private static Date parseDate(String s) {
        // The pattern is chosen by length alone: up to 10 characters parses date only, up to 19
        // adds time to the second, and longer adds milliseconds. A 16-character input still gets
        // the seconds pattern. ScriptDateFormat decides what a mismatch does.
        int len = s.length();
        String pattern;
        if (len <= 10) {
            pattern = "yyyy-MM-dd";
        } else if (len <= 19) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else {
            pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        }
        return ScriptDateFormat.parse(s, pattern);
    }

    private final Date date;
    /**
     * Created lazily by getCalendar, one per zone, and reused by every get and set on this
     * instance; transient, so neither calendar is serialized.
     */
    private transient Calendar cstCalendar;
    private transient Calendar utcCalendar;

    public ScriptDate() {
        this(new Date());
    }

    public ScriptDate(String s) {
        this(parseDate(s));
    }

    public ScriptDate(Date date) {
        this.date = date;
    }

    public ScriptDate(long ts) {
        this.date = new Date(ts);
    }

    public ScriptDate(int year, int monthIndex,
                      Integer date, Integer hours, Integer minutes, Integer seconds, Integer ms) {
        // The component fields are read in the default time zone, unlike UTC, which reads them in
        // UTC.
        this.date = new Date(ofTimeInMillis(false, year, monthIndex, date, hours, minutes, seconds, ms));
    }

    @Override
    public Date unwrap() {
        return date;
    }

    private Calendar getCalendar(boolean utc) {
        if (utc) {
            // A separate UTC calendar means switching between local and UTC members never has to
            // change a calendar's zone.
            if (utcCalendar == null) {
                utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            }
            return utcCalendar;
        }
        if (cstCalendar == null) {
            cstCalendar = Calendar.getInstance();
        }
        return cstCalendar;
    }

    private int getField(boolean utc, int field) {
        Calendar cc = getCalendar(utc);
        // The time is reset before each read because the calendar is reused and the Date may have
        // changed since the last call.
        cc.setTime(this.date);
        return cc.get(field);
    }

    private <R> R setField(boolean utc, Function<Calendar, R> setFunc) {
        Calendar cc = getCalendar(utc);
        cc.setTime(this.date);
        R ret = setFunc.apply(cc);
        // The result is written back into the same Date object rather than replacing it; date is
        // final, so this in-place update is the only way its value changes.
        date.setTime(cc.getTimeInMillis());
        return ret;
    }

    @Override
    public Object getMember(String key) {
        // Paired names such as getHours and getUTCHours share one case, and this flag picks the
        // calendar. getTimezoneOffset and setTime do not contain "UTC", so they always use the
        // default zone.
        final boolean utc = key.contains("UTC");
        switch (key) {
            case "toString":
                return (ProxyExecutable) arguments -> date.toString();
            case "toDateString":
            case "toLocaleDateString":
                // Both variants share one fixed pattern; no locale is consulted.
                return (ProxyExecutable) arguments -> ScriptDateFormat.format(date, "yyyy-MM-dd");
            case "toTimeString":
            case "toLocaleTimeString":
                return (ProxyExecutable) arguments -> ScriptDateFormat.format(date, "HH:mm:ss");
            case "toLocaleString":
                return (ProxyExecutable) arguments -> ScriptDateFormat.format(date, "yyyy-MM-dd HH:mm:ss.SSS");

            case "valueOf":
            case "getTime":
                return (ProxyExecutable) arguments -> date.getTime();

            case "getFullYear":
            case "getUTCFullYear":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.YEAR);
            case "getMonth":
            case "getUTCMonth":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.MONTH);
            case "getDate":
            case "getUTCDate":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.DAY_OF_MONTH);
            case "getDay":
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
                // to 6 with Sunday as 0.
                return (ProxyExecutable) arguments -> getField(utc, Calendar.DAY_OF_WEEK) - 1;
            case "getUTCDay":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.DAY_OF_WEEK) - 1;
            case "getHours":
            case "getUTCHours":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.HOUR_OF_DAY);
            case "getMinutes":
            case "getUTCMinutes":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.MINUTE);
            case "getSeconds":
            case "getUTCSeconds":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.SECOND);
            case "getMilliseconds":
            case "getUTCMilliseconds":
                return (ProxyExecutable) arguments -> getField(utc, Calendar.MILLISECOND);
            case "getTimezoneOffset":
                // Zone and daylight offsets are in milliseconds. A zone 8 hours ahead of UTC gives
                // -(28800000 + 0) / 60000 = -480, and zones behind UTC come out positive.
                return (ProxyExecutable) arguments -> -(getField(utc, Calendar.ZONE_OFFSET) + getField(utc, Calendar.DST_OFFSET)) / 60000;

            case "setTime":
                // Only the first argument is read; it is taken as epoch milliseconds and returned
                // unchanged.
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    long ms = arguments[0].asLong();
                    cc.setTimeInMillis(ms);
                    return ms;
                });
            case "setMilliseconds":
            case "setUTCMilliseconds":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    cc.set(Calendar.MILLISECOND, arguments[0].asInt());
                    return cc.getTimeInMillis();
                });

            case "setSeconds":
            case "setUTCSeconds":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int seconds = arguments[0].asInt();
                    cc.set(Calendar.SECOND, seconds);
                    // Trailing arguments are applied only when present, so a call with one
                    // argument keeps the current milliseconds.
                    if (arguments.length > 1) {
                        int ms = arguments[1].asInt();
                        cc.set(Calendar.MILLISECOND, ms);
                    }
                    return cc.getTimeInMillis();
                });
            case "setMinutes":
            case "setUTCMinutes":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int minutes = arguments[0].asInt();
                    // Leniency applies here too: 75 minutes advances the hour by one and leaves 15
                    // minutes.
                    cc.set(Calendar.MINUTE, minutes);
                    if (arguments.length > 1) {
                        int seconds = arguments[1].asInt();
                        cc.set(Calendar.SECOND, seconds);
                        if (arguments.length > 2) {
                            int ms = arguments[2].asInt();
                            cc.set(Calendar.MILLISECOND, ms);
                        }
                    }
                    return cc.getTimeInMillis();
                });
            case "setHours":
            case "setUTCHours":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int hours = arguments[0].asInt();
                    cc.set(Calendar.HOUR_OF_DAY, hours);
                    if (arguments.length > 1) {
                        int minutes = arguments[1].asInt();
                        cc.set(Calendar.MINUTE, minutes);
                        if (arguments.length > 2) {
                            int seconds = arguments[2].asInt();
                            cc.set(Calendar.SECOND, seconds);
                            if (arguments.length > 3) {
                                int ms = arguments[3].asInt();
                                cc.set(Calendar.MILLISECOND, ms);
                            }
                        }
                    }
                    return cc.getTimeInMillis();
                });
            case "setDate":
            case "setUTCDate":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int date = arguments[0].asInt();
                    // Through leniency, day 0 becomes the last day of the previous month.
                    cc.set(Calendar.DATE, date);
                    return cc.getTimeInMillis();
                });
            case "setMonth":
            case "setUTCMonth":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int month = arguments[0].asInt();
                    // Only the first argument is used; the day of month is kept, and leniency
                    // rolls it over if the new month is shorter.
                    cc.set(Calendar.MONTH, month);
                    return cc.getTimeInMillis();
                });
            case "setFullYear":
            case "setUTCFullYear":
                return (ProxyExecutable) arguments -> setField(utc, cc -> {
                    int year = arguments[0].asInt();
                    cc.set(Calendar.YEAR, year);
                    return cc.getTimeInMillis();
                });
            case "toUTCString":
            case "toISOString":
            case "toJSON":
                // The trailing 'Z' is a quoted literal in the pattern, not a zone field; the zone
                // used for the other fields is whatever ScriptDateFormat.format applies.
                return (ProxyExecutable) arguments -> ScriptDateFormat.format(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            case "compareTo":
                // The argument goes through Types.js2java and is cast, so it must come back as a
                // Date; the result follows Date.compareTo, which gives negative, zero or positive.
                return (ProxyExecutable) arguments -> date.compareTo((Date) Types.js2java(arguments[0]));
            default:
                throw new UnsupportedOperationException("Date not support: " + key);
        }
    }

    @Override
    public Object getMemberKeys() {
        // A new array is built from the set on each call.
        return PROTOTYPE_FUNCTIONS.toArray();
    }

    @Override
    public boolean hasMember(String key) {
        return PROTOTYPE_FUNCTIONS.contains(key);
    }

    @Override
    public void putMember(String key, Value value) {
        // Assigning a key calls its function with the value as the only argument; for example,
        // putMember("setTime", v) sets the epoch milliseconds. A key without a case throws from
        // getMember.
        ProxyExecutable member = (ProxyExecutable) getMember(key);
        member.execute(value);
    }

    @Override
    public String toString() {
        // Uses Java's Date.toString format, the same format the script-side toString member
        // returns.
        return this.date.toString();
    }
}
