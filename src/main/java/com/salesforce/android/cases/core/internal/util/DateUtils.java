package com.salesforce.android.cases.core.internal.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    private static final String CASE_DETAIL_RECORD_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    public static final DateFormat CASE_DETAIL_RECORD_DATE_FORMAT = new SimpleDateFormat(
            CASE_DETAIL_RECORD_DATE_FORMAT_PATTERN, Locale.getDefault());

    static {
        CASE_DETAIL_RECORD_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private static final ThreadLocal<DateFormat> DATE_FORMAT_THREAD_LOCAL = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // SimpleDateFormat is not thread-safe, so each thread gets its own instance
            DateFormat format = new SimpleDateFormat(CASE_DETAIL_RECORD_DATE_FORMAT_PATTERN, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };

    /**
     * Formats a date in Salesforce's always-UTC format
     *
     * @param date the date to format
     * @return the formatted date string
     */
    public static String formatDate(Date date) {
        return DATE_FORMAT_THREAD_LOCAL.get().format(date);
    }

    /**
     * Parses a date string in Salesforce's UTC format
     *
     * @param dateString the date string
     * @return a parsed date object, or null if the date string is null or could not be parsed
     */
    public static Date parseDate(String dateString) {
        if (dateString != null) {
            try {
                return DATE_FORMAT_THREAD_LOCAL.get().parse(dateString);
            } catch (ParseException ignored) {}
        }
        return null;
    }
}
