package com.bradavan.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as JSON text. The format is fixed-width UTC, so stored dates compare as strings in the same
 * order as in time.
 */
public class Convert {

    private static final String JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * A new formatter on each call, because SimpleDateFormat keeps parse state and is not
     * thread-safe.
     */
    private static SimpleDateFormat getFormat() {
        // Locale.US keeps the digits and separators ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(JSON_DATE_FORMAT, Locale.US);
        // UTC makes the literal 'Z' true. For example, 2024-01-01T00:00:00.000Z reads as midnight
        // UTC on that day.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String DateToJSONString(Date date) {
        if (date == null)
            return null;
        return getFormat().format(date);
    }

    /**
     * Returns null for null or unreadable text.
     */
    public static Date JSONDateToJavaDate(String jsonDate) {
        if (jsonDate == null)
            return null;
        try {
            return getFormat().parse(jsonDate);
        } catch (ParseException e) {
            return null;
        }
    }
}
