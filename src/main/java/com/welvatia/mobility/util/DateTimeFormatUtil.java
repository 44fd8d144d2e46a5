package com.welvatia.mobility.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public class DateTimeFormatUtil {

    /**
     * The date and the time in the device's own formats, 12 or 24 hour as the user has set.
     */
    public static String getDatetimeFormat(Date date, Context context) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
