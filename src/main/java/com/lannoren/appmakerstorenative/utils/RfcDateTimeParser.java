package com.lannoren.appmakerstorenative.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads RFC 3339 date-times, as Atom feeds write them: "2026-12-01T10:00:00Z",
 * "2026-12-01T12:00:00.5+02:00".
 */
public final class RfcDateTimeParser {

    private static final Pattern RFC_3339 = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[Tt ](\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d+))?([Zz]|[+-]\\d{2}:\\d{2})");

    private RfcDateTimeParser() {
    }

    /**
     * The date, or null when the text is not an RFC 3339 date-time. Fractions finer than a
     * millisecond are dropped.
     */
    public static Date parseDateString(String value) {
        // The separator may be T, t or a space; the matched parts are rebuilt below with T.
        Matcher matcher = value == null ? null : RFC_3339.matcher(value.trim());
        if (matcher == null || !matcher.matches()) {
            return null;
        }
        // Pads to at least three digits, then keeps three: ".5" gives "500", ".123456" gives
        // "123", none gives "000".
        String millis = (matcher.group(3) == null ? "" : matcher.group(3)) + "000";
        // Z or z becomes +00:00, so the offset always has the form XXX reads.
        String zone = "Z".equalsIgnoreCase(matcher.group(4)) ? "+00:00" : matcher.group(4);
        // Made per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        // Non-lenient, so a month 13 or an hour 25 gives null, not a rolled-over date.
        format.setLenient(false);
        try {
            return format.parse(matcher.group(1) + "T" + matcher.group(2) + "." + millis.substring(0, 3) + zone);
        } catch (ParseException e) {
            return null;
        }
    }
}
