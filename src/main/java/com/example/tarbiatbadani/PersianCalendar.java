package com.example.tarbiatbadani;

import java.util.Calendar;
import java.util.Locale;

/**
 * Gregorian to Persian (Jalali) dates, through ProfileActivity.convertGregorianToPersian.
 */
public final class PersianCalendar {

    private PersianCalendar() {}

    /** Month and day start at 1. */
    public static class PersianDate {
        public int year;
        public int month;
        public int day;

        public PersianDate(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
        }
    }

    /** Today on the device clock, in the device time zone. */
    public static PersianDate getCurrentPersianDate() {
        Calendar c = Calendar.getInstance();
        return gregorianToPersian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * "yyyy-MM-dd", optionally followed by a time, as "۱۴۰۳/۰۶/۱۵". Null, empty or invalid input
     * gives "" (never null).
     */
    public static String formatIsoDate(String iso) {
        if (iso == null) return "";
        String s = iso.trim();
        if (!s.matches("\\d{4}-\\d{2}-\\d{2}([ T].*)?")) return "";
        int gy = Integer.parseInt(s.substring(0, 4));
        int gm = Integer.parseInt(s.substring(5, 7));
        int gd = Integer.parseInt(s.substring(8, 10));
        // The day arithmetic starts in 1600; a strict Calendar rejects dates such as 2024-02-30.
        if (gy < 1600) return "";
        Calendar check = Calendar.getInstance();
        check.setLenient(false);
        check.clear();
        check.set(gy, gm - 1, gd);
        try {
            check.getTime();
        } catch (IllegalArgumentException e) {
            return "";
        }
        return toPersianDigits(gregorianToPersian(gy, gm, gd).toString());
    }

    /** Maps 0-9 to ۰-۹; other characters stay. Null gives "". */
    public static String toPersianDigits(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            sb.append(ch >= '0' && ch <= '9' ? (char) ('۰' + (ch - '0')) : ch);
        }
        return sb.toString();
    }

    private static PersianDate gregorianToPersian(int gy, int gm, int gd) {
        int[] date = ProfileActivity.convertGregorianToPersian(gy, gm, gd);
        return new PersianDate(date[0], date[1], date[2]);
    }
}
