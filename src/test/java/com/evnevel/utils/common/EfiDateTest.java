/*
 * Checks EfiDate's text conversions under Robolectric: local "dd/MM/yyyy HH:mm:ss" texts and their
 * minute-only and server variants, the parts the pickers take, log file names, UTC "universal"
 * texts, and the local time at a coordinate. Dates are built by the date helper in the default
 * time zone, so the expected local texts do not depend on the zone the JVM runs in. The universal
 * texts are checked by their shape or against a fixed UTC calendar.
 */
package com.evnevel.utils.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EfiDateTest {

    /**
     * Takes a 1-based month and passes month - 1, since GregorianCalendar counts months from 0:
     * date(2020, 10, 9, ...) is 9 October 2020.
     */
    private static Date date(int year, int month, int day, int hour, int minute, int second) {
        return new GregorianCalendar(year, month - 1, day, hour, minute, second).getTime();
    }

    @Test
    public void textDatesRoundTrip() throws Exception {
        Date date = date(2020, 10, 9, 20, 5, 33);
        String text = EfiDate.formatDateTime(date);
        assertEquals("09/10/2020 20:05:33", text);
        assertEquals(date, EfiDate.ToDateTime(text));
        // Deferred dates come without seconds.
        assertEquals(date(2020, 10, 9, 20, 5, 0), EfiDate.ToDateTime("09/10/2020 20:05"));
        // The server's dates without "/".
        assertEquals(date, EfiDate.ToServerDateTime("2020-10-09 20:05:33"));
        // The parts the date and time pickers take: month 0-based.
        assertEquals(2020, EfiDate.getDateTimePart(text, 0));
        // Part 1 is the 0-based month, so October gives 9, the same number as the day of this
        // date, which part 2 returns.
        assertEquals(9, EfiDate.getDateTimePart(text, 1));
        assertEquals(9, EfiDate.getDateTimePart(text, 2));
        assertEquals(20, EfiDate.getDateTimePart(text, 3));
        assertEquals(5, EfiDate.getDateTimePart(text, 4));
        assertEquals("20", EfiDate.formatHour(date));
        // GregorianCalendar(0, 0, 0, ...) is an odd calendar date, but only the time of day is
        // formatted, so 01:23:45 comes back.
        assertEquals("01:23:45", EfiDate.formatTime(new GregorianCalendar(0, 0, 0, 1, 23, 45).getTime()));
    }

    @Test
    public void logFileDateHasTenCharactersAndNoSlash() {
        String text = EfiDate.formatFileDate(date(2021, 3, 7, 10, 0, 0));
        assertEquals("07-03-2021", text);
        // "Log" plus the ten date characters plus ".txt" is 3 + 10 + 4 = 17, so the date text must
        // be exactly ten characters with no separator of another length.
        assertEquals(17, ("Log" + text + ".txt").length());
        assertFalse(text.contains("/"));
    }

    @Test
    public void universalDatesRoundTrip() throws Exception {
        Date date = date(2020, 10, 9, 20, 5, 33);
        String universal = EfiDate.dateToUniversal(date);
        // The pattern fixes the shape: a four-digit year, two-digit fields, a T between date and
        // time, a trailing Z and no fraction; the text itself is the failure message.
        assertTrue(universal, universal.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertEquals(EfiDate.formatDateTime(date), EfiDate.UniversalToString(universal));
        // A fraction of a second is not read.
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // clear() before set() drops the current milliseconds, so utc.getTime() is exactly
        // 08:30:00 UTC on 31 January 2021, where month 0 is January.
        utc.set(2021, 0, 31, 8, 30, 0);
        // Both sides are local texts: the UTC instant is formatted in the default zone, and
        // UniversalToString must give the same text while ignoring the ".000" part.
        assertEquals(EfiDate.formatDateTime(utc.getTime()), EfiDate.UniversalToString("2021-01-31T08:30:00.000Z"));
        assertTrue(EfiDate.getCurrentUTCDateTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
    }

    @Test
    public void actionTimeIsTheLocalTimeOfItsCoordinates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The Canary point is given as strings to cover the overload that takes text coordinates;
        // the other two use doubles.
        assertLocalNow("Europe/Madrid", EfiDate.getCurrentUTCDateTimeString(context, 40.4168, -3.7038));
        assertLocalNow("Atlantic/Canary", EfiDate.getCurrentUTCDateTimeString(context, "28.1235", "-15.4363"));
        assertLocalNow("Europe/Lisbon", EfiDate.getCurrentUTCDateTimeString(context, 38.7223, -9.1393));
    }

    private static void assertLocalNow(String zone, String text) throws Exception {
        // The text is a ToDateTime text...
        EfiDate.ToDateTime(text);
        // ...that reads as "now" in the zone of the place.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // Parsing in the place's own zone turns the local text back into an instant. It must lie
        // within 5 s of now, which allows for the whole seconds in the text and the time between
        // building it and this check.
        long difference = Math.abs(format.parse(text).getTime() - System.currentTimeMillis());
        assertTrue(zone + ": " + text, difference < 5000);
    }
}
