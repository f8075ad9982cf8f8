/*
 * Stateless helpers that decide dark mode, convert clock times to and from minutes past midnight,
 * label weather codes, and check and format temperatures. parseTime returns -1 for bad input, and
 * isDark treats that value as an unusable schedule.
 */
package com.renvavan.cozycompanions;

import java.util.Locale;

final class AppearanceRules {
    static boolean isDark(int theme, int start, int end, int minute, boolean locationDark) {
        if (theme == 0) return false;
        if (theme == 1) return true;
        // Only theme 3 follows the schedule. Any other theme, a bound outside 0..1439 (including
        // parseTime's -1) or equal bounds falls back to locationDark.
        if (theme != 3 || start < 0 || start > 1439 || end < 0 || end > 1439 || start == end) {
            return locationDark;
        }
        // Folds any minute into 0..1439, so -10 becomes 1430.
        minute = ((minute % 1440) + 1440) % 1440;
        // When start is after end the window wraps past midnight: with start 1320 and end 360,
        // minute 30 is dark because 30 < 360.
        return start < end ? minute >= start && minute < end : minute >= start || minute < end;
    }

    static int parseTime(String value) {
        if (value == null || value.length() != 5 || value.charAt(2) != ':'
                || value.charAt(0) < '0' || value.charAt(0) > '9'
                || value.charAt(1) < '0' || value.charAt(1) > '9'
                || value.charAt(3) < '0' || value.charAt(3) > '9'
                || value.charAt(4) < '0' || value.charAt(4) > '9') {
            return -1;
        }
        int hours = (value.charAt(0) - '0') * 10 + value.charAt(1) - '0';
        int minutes = (value.charAt(3) - '0') * 10 + value.charAt(4) - '0';
        // "07:30" gives 450, while "24:00" passes the digit checks but returns -1.
        return hours < 24 && minutes < 60 ? hours * 60 + minutes : -1;
    }

    static String time(int minute) {
        return String.format(Locale.ROOT, "%02d:%02d", minute / 60, minute % 60);
    }

    static String condition(int code, boolean day) {
        if (code == 0) return day ? "Clear skies" : "Clear night";
        if (code == 1) return "Mostly clear";
        if (code == 2) return "Partly cloudy";
        if (code == 3) return "Overcast";
        if (code == 45 || code == 48) return "Fog";
        if (code == 51 || code == 53 || code == 55) return "Drizzle";
        if (code == 56 || code == 57) return "Freezing drizzle";
        if (code == 61 || code == 63 || code == 65) return "Rain";
        if (code == 66 || code == 67) return "Freezing rain";
        if (code == 71 || code == 73 || code == 75 || code == 77) return "Snow";
        if (code == 80 || code == 81 || code == 82) return "Rain showers";
        if (code == 85 || code == 86) return "Snow showers";
        if (code == 95 || code == 96 || code == 99) return "Thunderstorm";
        return "Conditions unavailable";
    }

    static boolean validTemperature(double celsius) {
        return !Double.isNaN(celsius) && !Double.isInfinite(celsius) && celsius >= -150 && celsius <= 100;
    }

    static String temperature(double celsius, boolean fahrenheit) {
        double value = fahrenheit ? celsius * 9 / 5 + 32 : celsius;
        // Rounds half away from zero: 21 °C shown in Fahrenheit is 69.8, giving 70, and -2.5 gives
        // -3.
        long rounded = (long) Math.copySign(Math.floor(Math.abs(value) + 0.5), value);
        return rounded + (fahrenheit ? "°F" : "°C");
    }

    static boolean fresh(long now, long updatedAt) {
        // Fresh only when updatedAt is set, not ahead of now, and less than 1800 units older.
        return updatedAt > 0 && now >= updatedAt && now - updatedAt < 1800;
    }
}
