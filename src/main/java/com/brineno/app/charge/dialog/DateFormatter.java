package com.brineno.app.charge.dialog;

import java.util.Calendar;

/**
 * Turns Gregorian dates into Persian (Jalali) dates, by the arithmetic 33-year leap cycle.
 */
public class DateFormatter {

    /** Days before each Gregorian month in a common year. */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    public DateFormatter() {
    }

    /**
     * The current Jalali month, "1" to "12".
     */
    public static String getMonth() {
        Calendar now = Calendar.getInstance();
        int[] jalali = toJalali(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE));
        return String.valueOf(jalali[1]);
    }

    /**
     * Converts a Gregorian "yyyy/M/d" into the Jalali date in the same form, e.g. "2024/3/20"
     * gives "1403/1/1".
     */
    public static String format(String gregorianDate) {
        String[] parts = gregorianDate.split("/");
        int[] jalali = toJalali(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        return jalali[0] + "/" + jalali[1] + "/" + jalali[2];
    }

    private static int[] toJalali(int gy, int gm, int gd) {
        // Counts the days from the start of Jalali year 979 (March 1600), or of year 0 for
        // earlier dates, with the Gregorian leap days up to the given date.
        int jy;
        if (gy > 1600) {
            jy = 979;
            gy -= 1600;
        } else {
            jy = 0;
            gy -= 621;
        }
        int leapYear = gm > 2 ? gy + 1 : gy;
        int days = 365 * gy + (leapYear + 3) / 4 - (leapYear + 99) / 100 + (leapYear + 399) / 400
                - 80 + gd + DAYS_BEFORE_MONTH[gm - 1];

        // 12053 days make a 33-year cycle, 1461 days a 4-year one.
        jy += 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }

        // The first six months have 31 days, the next five 30, and Esfand 29 or 30.
        int jm, jd;
        if (days < 186) {
            jm = 1 + days / 31;
            jd = 1 + days % 31;
        } else {
            jm = 7 + (days - 186) / 30;
            jd = 1 + (days - 186) % 30;
        }
        return new int[]{jy, jm, jd};
    }
}
