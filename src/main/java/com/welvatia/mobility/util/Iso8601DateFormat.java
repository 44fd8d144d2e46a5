package com.welvatia.mobility.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses JSON dates into java Date objects and formats them back.
 *
 * Dates are read with or without a trailing time zone (yyyy-MM-dd'T'HH:mm:ss[ZZZZZ]).
 */
public class Iso8601DateFormat extends DateFormat {

    private static final long serialVersionUID = 7361230068623043598L;

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String TIME_FORMAT = DATE_FORMAT + "ZZZZZ";

    /**
     * A fixed en_US POSIX locale keeps the output independent of the device locale. Both
     * formatters are static and shared by every instance and helper, so each use holds the class
     * lock.
     */
    private static SimpleDateFormat jsonDateFormat = new SimpleDateFormat(DATE_FORMAT, new Locale("en", "US", "POSIX"));
    private static SimpleDateFormat jsonTimeFormat = new SimpleDateFormat(TIME_FORMAT, new Locale("en", "US", "POSIX"));

    @Override
    public StringBuffer format(Date date, StringBuffer buffer, FieldPosition field) {
        // Formatting always includes the zone suffix.
        synchronized (Iso8601DateFormat.class) {
            return jsonTimeFormat.format(date, buffer, field);
        }
    }

    @Override
    public Date parse(final String string, final ParsePosition position) {
        // The pattern is 21 characters. Minus the two quote marks that is 19, the length of a
        // zoneless timestamp. Any other remaining length is parsed with a zone.
        synchronized (Iso8601DateFormat.class) {
            if (string.length() - position.getIndex() == DATE_FORMAT.length() - 2) {
                return jsonDateFormat.parse(string, position);
            } else {
                return jsonTimeFormat.parse(string, position);
            }
        }
    }

    // shared instance used by the static helpers
    private static final Iso8601DateFormat instance = new Iso8601DateFormat();

    public static Date dateFromIso8601String(String iso8601) throws ParseException {
        Date d = null;

        // Null or empty input returns null instead of throwing.
        if (iso8601 != null && !iso8601.isEmpty()) {
            if (iso8601.endsWith("Z")) { // ends with the letter Z which is shorthand for "etc/UTC+0" timezone
                iso8601 = iso8601.substring(0, iso8601.length() - 1) + "-00:00";
            }

            // This throws ParseException when the text does not match either pattern.
            d = instance.parse(iso8601);
        }
        return d;
    }

    public static String iso8601StringFromDate(Date date) {
        return (date == null) ? null : instance.format(date);
    }

    public static synchronized String iso8601StringFromDateNoTimeZone(Date date) {
        // The output has no zone suffix and is written in the default time zone.
        return (date == null) ? null
                : jsonDateFormat.format(date, new StringBuffer(), new FieldPosition(0)).toString();
    }
}
