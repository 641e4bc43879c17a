/*
 * Parses server timestamps and formats times for chat screens. parseDate reads the input pattern
 * as UTC and returns epoch milliseconds, while the format methods render milliseconds in the
 * default time zone and locale. formatChatDate picks its pattern by how many local calendar days
 * back the time falls, and diffDays tells whether two instants fall on different days.
 */
package me.vallavel.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DateUtils {
    /**
     * Millisecond lengths: 60,000 per minute, 3,600,000 per hour and 86,400,000 per day, all
     * within int range.
     */
    public static final int MIN = 60000;
    public static final int HOUR = MIN * 60;
    public static final int DAY = HOUR * 24;

    public static final String DATE_INPUT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String TIME_OUTPUT_FORMAT = "HH:mm";
    public static final String DATE_OUTPUT_FORMAT = "dd MMM";
    public static final String DATE_DIVIDER_OUTPUT_FORMAT = "dd MMMM";
    public static final String LAST_SEEN_OUTPUT_FORMAT = "dd/MM/yyyy HH:mm";
    public static final String DAY_OUTPUT_FORMAT = "EE";

    /**
     * Returns 0 for null, empty or unparsable input, so 0 also means no date; parsing stops at the
     * end of the pattern, so trailing characters are accepted.
     */
    public static long parseDate(String s) {
        long t = 0;
        if (!TextUtils.isEmpty(s)) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(DATE_INPUT_FORMAT);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = df.parse(s);
                t = date.getTime();
            } catch (ParseException e) {
                t = 0;
            }
        }
        return t;
    }

    public static String formatMessageTime(long time) {
        SimpleDateFormat df = new SimpleDateFormat(TIME_OUTPUT_FORMAT);
        return df.format(time);
    }

    /**
     * Returns true when the instants fall on different days. Under a full day apart it compares
     * day of month, so 23:30 and 00:10 on the next day count as different; a full day or more
     * apart, in either order, always counts as different.
     */
    public static boolean diffDays(long d1, long d2) {
        Calendar c1 = new GregorianCalendar(Locale.getDefault());
        c1.setTime(new Date(d1));

        Calendar c2 = new GregorianCalendar(Locale.getDefault());
        c2.setTime(new Date(d2));

        if (TimeUnit.MILLISECONDS.toDays(c1.getTimeInMillis() - c2.getTimeInMillis()) == 0)
            return c1.get(Calendar.DATE) != c2.get(Calendar.DATE);

        return true;
    }

    public static String formatMessageDividerDate(long time) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_DIVIDER_OUTPUT_FORMAT);
        return df.format(time);
    }

    public static String formatChatDate(long date) {
        if (date == 0) return null;

        // if today - show time
        // if last 7 days - show day of week
        // otherwise - show date
        // Days are counted in the default zone, so they turn at local midnight.
        long now = System.currentTimeMillis();
        TimeZone zone = TimeZone.getDefault();
        // Offsets turn each instant into a local day number. E.g. with a +3h zone, now at 01:00
        // local and date at 23:00 local the day before give day numbers that differ by 1, so days
        // is 1 and the weekday is shown.
        int days = (int) (((now + zone.getOffset(now)) / DAY) - ((date + zone.getOffset(date)) / DAY));
        String format;
        if (days == 0) format = TIME_OUTPUT_FORMAT;
        else if (days < 7) format = DAY_OUTPUT_FORMAT;
        else format = DATE_OUTPUT_FORMAT;
        SimpleDateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }
}
