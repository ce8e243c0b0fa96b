/*
 * Turns dates into the app's texts and back, with a writer for each pattern and a parser for the
 * ones that are read back. Every call builds its own SimpleDateFormat with Locale.US. The local
 * patterns use the device's default time zone and the universal ones use UTC, while
 * getCurrentUTCDateTimeString uses a zone that Utils looks up from coordinates. ToDateTime and
 * getDateTimePart read back the formatDateTime text, so a change to DATE_TIME changes both sides.
 */
package com.evnevel.utils.common;

import android.content.Context;

import com.evnevel.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the app. Text dates are "dd/MM/yyyy HH:mm:ss" in local time (ToDateTime also
 * reads them without seconds); the server's dates without "/" are "yyyy-MM-dd HH:mm:ss"; the
 * "universal" dates of the Carset API are ISO-8601 in UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'".
 */
public class EfiDate {

    /**
     * formatDateTime and formatDateDiaHora write this pattern and ToDateTime reads it, so the text
     * round-trips to the whole second and milliseconds are lost.
     */
    private static final String DATE_TIME = "dd/MM/yyyy HH:mm:ss";
    private static final String DATE_TIME_NO_SECONDS = "dd/MM/yyyy HH:mm";
    private static final String DATE_TIME_SERVER = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FILE = "dd-MM-yyyy";
    /**
     * This is the same pattern as UNIVERSAL_READ, but this one is used in the device's zone and
     * that one in UTC.
     */
    private static final String DATE_TIME_ARAG = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String UNIVERSAL = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String UNIVERSAL_READ = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Indexes of getDateTimePart: 0 year, 1 month (0-based), 2 day, 3 hour, 4 minute.
     */
    private static final int[] DATE_TIME_PARTS = new int[]{
            Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE
    };

    /**
     * A new format on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps the
     * digits ASCII.
     */
    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    private static SimpleDateFormat formatUTC(String pattern) {
        SimpleDateFormat format = format(pattern);
        // Universal dates are both written and read through here, so the 'Z' that UNIVERSAL writes
        // as a literal is true.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static Date getNow() {
        return new Date();
    }

    /**
     * File-name date, "dd-MM-yyyy": always 10 characters and no "/".
     */
    public static String formatFileDate(Date date) {
        return format(DATE_FILE).format(date);
    }

    public static String formatDateTime(Date date) {
        return format(DATE_TIME).format(date);
    }

    /**
     * Prefix of each log line.
     */
    public static String formatDateDiaHora(Date date) {
        return format(DATE_TIME).format(date);
    }

    /**
     * Hour of the day only, "HH", e.g. "07".
     */
    public static String formatHour(Date date) {
        return format("HH").format(date);
    }

    public static String formatTime(Date date) {
        return format("HH:mm:ss").format(date);
    }

    public static String formatDateTimeArag(Date date) {
        return format(DATE_TIME_ARAG).format(date);
    }

    /**
     * Reads "dd/MM/yyyy HH:mm:ss", or "dd/MM/yyyy HH:mm" without seconds.
     */
    public static Date ToDateTime(String dateTime) throws Exception {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field rolls over:
            // "32/01/2021 10:00:00" reads as 1 February. Any text after the seconds is ignored.
            return format(DATE_TIME).parse(dateTime);
        } catch (ParseException e) {
            // Without seconds, the first pattern fails at the missing ":ss", so "05/03/2021 14:07"
            // reads as 14:07:00 here. A text that matches neither pattern throws ParseException
            // from this call.
            return format(DATE_TIME_NO_SECONDS).parse(dateTime);
        }
    }

    /**
     * Reads the server's dates without "/", "yyyy-MM-dd HH:mm:ss".
     */
    public static Date ToServerDateTime(String dateTime) throws Exception {
        return format(DATE_TIME_SERVER).parse(dateTime);
    }

    /**
     * One part of a ToDateTime text: 0 year (full), 1 month (0-based, as DatePicker takes it),
     * 2 day, 3 hour, 4 minute.
     */
    public static int getDateTimePart(String dateTime, int part) throws Exception {
        // This uses the same default zone as ToDateTime's format, so the fields match the text:
        // "05/03/2021 14:07:00" with part 1 gives 2. A part outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(ToDateTime(dateTime));
        return calendar.get(DATE_TIME_PARTS[part]);
    }

    /**
     * The current time as text of formatDateTime, in the time zone of the coordinates, so that it
     * reads as the local time of the place of the action. (0, 0) is the app's "no fix yet": the
     * device's own zone is used then.
     */
    public static String getCurrentUTCDateTimeString(Context context, double latitude, double longitude) throws Exception {
        SimpleDateFormat format = format(DATE_TIME);
        if (latitude != 0 || longitude != 0) {
            // Only one coordinate needs to be non-zero, so (0, 3.7) still looks up a zone.
            format.setTimeZone(TimeZone.getTimeZone(Utils.getZonaHoraria(context, (float) latitude, (float) longitude)));
        }
        return format.format(new Date());
    }

    public static String getCurrentUTCDateTimeString(Context context, String latitude, String longitude) throws Exception {
        // Non-numeric text throws NumberFormatException, and "0" with "0" gives the device's own
        // zone.
        return getCurrentUTCDateTimeString(context, Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    /**
     * The current instant in UTC, ISO-8601.
     */
    public static String getCurrentUTCDateTime() {
        return dateToUniversal(new Date());
    }

    public static String dateToUniversal(Date date) {
        return formatUTC(UNIVERSAL).format(date);
    }

    /**
     * Universal date to formatDateTime text. Anything after the seconds (fraction, "Z", offset) is
     * not read: the time is taken as UTC.
     */
    public static String UniversalToString(String universal) throws Exception {
        // The parsed instant is written in the device's zone: "2021-06-01T10:00:00Z" on a device
        // at UTC+2 gives "01/06/2021 12:00:00".
        return formatDateTime(formatUTC(UNIVERSAL_READ).parse(universal));
    }
}
