/*
 * Checks that formatChatDate decides "today" in the device's time zone, not UTC.
 */
package me.vallavel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateUtilsTest {

    @Test
    public void chatDatesCountDaysInTheDevicesZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // A zone where the last moment before UTC midnight already falls on today's date.
            long now = System.currentTimeMillis();
            long sinceUtcMidnight = now % DateUtils.DAY;
            // Sets the offset to half the time left until UTC midnight, rounded up; at 10 h past
            // midnight that is 7 h, so both now and the last millisecond before midnight fall on
            // one local date.
            TimeZone.setDefault(new SimpleTimeZone((int) (DateUtils.DAY - sinceUtcMidnight + 1) / 2, "Local"));
            long beforeUtcMidnight = now - sinceUtcMidnight - 1;
            assertEquals(new SimpleDateFormat(DateUtils.TIME_OUTPUT_FORMAT).format(beforeUtcMidnight),
                    DateUtils.formatChatDate(beforeUtcMidnight));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
