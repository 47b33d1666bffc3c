package com.allevio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * Converts plan timestamps to and from the sortable SQL text form "yyyy-MM-dd HH:mm:ss"
 */
public class TimestampUtil {

    private static final String SQL_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String toSqlTimestamp(Date date) {
        return new SimpleDateFormat(SQL_PATTERN).format(date);
    }

    /**
     * Reads the SQL form or an ISO LocalDateTime; unreadable text gives the current time
     */
    public static Date parseToDate(String timestamp) {
        if (timestamp == null) {
            return new Date();
        }
        try {
            return new SimpleDateFormat(SQL_PATTERN).parse(timestamp);
        } catch (ParseException e) {
            try {
                return Date.from(LocalDateTime.parse(timestamp).atZone(ZoneId.systemDefault()).toInstant());
            } catch (RuntimeException iso) {
                return new Date();
            }
        }
    }
}
