/*
 * Checks PersianCalendar.formatIsoDate on plain ISO dates, a date followed by a time, an
 * impossible day, a non-ISO string and null, and checks toPersianDigits on mixed text.
 */
package com.example.tarbiatbadani;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersianCalendarTest {

    @Test
    public void reportPeriodDatesBecomePersian() {
        // SmartWorkoutReportActivity formats the report's ISO period_start / period_end.
        assertEquals("۱۴۰۳/۰۱/۰۱", PersianCalendar.formatIsoDate("2024-03-20"));
        // Text after the date, such as a time of day, does not stop the date from being converted.
        assertEquals("۱۴۰۳/۰۶/۱۵", PersianCalendar.formatIsoDate("2024-09-05 18:30:00"));
        assertEquals("۱۴۰۲/۱۲/۲۹", PersianCalendar.formatIsoDate("2024-03-19"));
        // An impossible day, a string not in ISO form and null each give the empty string instead
        // of an exception.
        assertEquals("", PersianCalendar.formatIsoDate("2024-02-30"));
        assertEquals("", PersianCalendar.formatIsoDate("1403/01/01"));
        assertEquals("", PersianCalendar.formatIsoDate(null));
        assertEquals("۷ روز", PersianCalendar.toPersianDigits("7 روز"));
    }
}
