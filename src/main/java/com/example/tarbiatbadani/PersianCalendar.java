package com.example.tarbiatbadani;

import java.util.Calendar;
import java.util.Locale;

/**
 * Gregorian to Persian (Jalali) dates, with the same day arithmetic as
 * ProfileActivity.convertGregorianToPersian.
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
        int[] g_days_in_month = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] j_days_in_month = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

        gy -= 1600;
        gm -= 1;
        gd -= 1;

        int g_day_no = 365 * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
        for (int i = 0; i < gm; i++) {
            g_day_no += g_days_in_month[i];
        }
        if (gm > 1 && ((gy % 4 == 0 && gy % 100 != 0) || (gy % 400 == 0))) {
            g_day_no += 1;
        }
        g_day_no += gd;

        int j_day_no = g_day_no - 79;
        int j_np = j_day_no / 12053;
        j_day_no %= 12053;

        int jy = 979 + 33 * j_np + 4 * (j_day_no / 1461);
        j_day_no %= 1461;

        if (j_day_no >= 366) {
            jy += (j_day_no - 1) / 365;
            j_day_no = (j_day_no - 1) % 365;
        }

        int jm = 0;
        while (jm < 11 && j_day_no >= j_days_in_month[jm]) {
            j_day_no -= j_days_in_month[jm];
            jm++;
        }
        return new PersianDate(jy, jm + 1, j_day_no + 1);
    }
}
