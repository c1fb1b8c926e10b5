/*
 * Helpers that pack a Calendar into two decimal-coded integers and back, turn weekdays and month
 * numbers into resource strings, and read and write a private SharedPreferences file named
 * PHR_SYS. toDateRecord puts the date into minValue as year, month and day digits with a
 * zero-based month, and the time into maxValue as hour, minute and second digits; toCalendar
 * decodes the same layout, so the two round-trip. The preference getters return a fallback (null,
 * false or the given default) when context or key is null.
 */
package com.altelio.main.phr_util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altelio.mydiary.R;
import com.altelio.mydiary.model.Position;

import java.util.Calendar;
import java.util.Locale;

public class PhrUtils {
    public static Position toDateRecord(Calendar calendar) {
        Position time = new Position();
        if (calendar != null) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);

            // Month is Calendar's zero-based value. For example, 15 March 2024 has MONTH 2, giving
            // 15 + 200 + 20240000 = 20240215, and 13:05:09 gives 9 + 500 + 130000 = 130509.
            time.minValue = day + month * 100 + year * 10000;
            time.maxValue = second + minute * 100 + hour * 10000;
        }
        // With a null calendar the Position is returned with the field values it was created with.
        return time;
    }

    public static Calendar toCalendar(int date, int time) {
        Calendar cal = Calendar.getInstance();
        // A negative date keeps today's date. Decoding 20240215 gives year 2024, month 202402 -
        // 202400 = 2 and day 20240215 - 200 - 20240000 = 15; cal.set(2024, 2, 15) treats 2 as
        // zero-based March, matching toDateRecord.
        if (date >= 0) {
            int year = date / 10000;
            int month = date / 100 - year * 100;
            int day = date - month * 100 - year * 10000;
            cal.set(year, month, day);
        }

        // A negative time keeps the current time of day. Decoding 130509 gives hour 13, minute
        // 1305 - 1300 = 5 and second 130509 - 500 - 130000 = 9; the date fields are read back from
        // cal so the date set above is kept.
        if (time >= 0) {
            int hour = time / 10000;
            int minute = time / 100 - hour * 100;
            int second = time - minute * 100 - hour * 10000;
            cal.set(cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH),
                    hour,
                    minute,
                    second
            );
        }
        return cal;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() < 1;
    }

    /*
     * Get day of week
     * return name of week day
     * */
    public static String getWeekdayName(Context context, Calendar calendar) {
        if (context == null) return null;
        if (calendar == null) return null;
        String name = null;
        // DAY_OF_WEEK is always one of the seven constants below, so only an unexpected value
        // reaches the default and returns null.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int res_id;
        switch (day) {
            case Calendar.MONDAY:
                res_id = R.string.calendar_mon;
                break;
            case Calendar.TUESDAY:
                res_id = R.string.calendar_tue;
                break;
            case Calendar.WEDNESDAY:
                res_id = R.string.calendar_wed;
                break;
            case Calendar.THURSDAY:
                res_id = R.string.calendar_thu;
                break;
            case Calendar.FRIDAY:
                res_id = R.string.calendar_fri;
                break;
            case Calendar.SATURDAY:
                res_id = R.string.calendar_sat;
                break;
            case Calendar.SUNDAY:
                res_id = R.string.calendar_sun;
                break;
            default:
                return name;
        }
        name = context.getString(res_id);

        return name;
    }

    /**
     * Takes a 1-based month (1 is January), unlike Calendar.MONTH; anything outside 1 to 12
     * returns an empty string.
     */
    public static String getMonthName(Context context, int month) {
        int res_id;
        switch (month) {
            case 1:
                res_id = R.string.DefaultText_Month_1;
                break;
            case 2:
                res_id = R.string.DefaultText_Month_2;
                break;
            case 3:
                res_id = R.string.DefaultText_Month_3;
                break;
            case 4:
                res_id = R.string.DefaultText_Month_4;
                break;
            case 5:
                res_id = R.string.DefaultText_Month_5;
                break;
            case 6:
                res_id = R.string.DefaultText_Month_6;
                break;
            case 7:
                res_id = R.string.DefaultText_Month_7;
                break;
            case 8:
                res_id = R.string.DefaultText_Month_8;
                break;
            case 9:
                res_id = R.string.DefaultText_Month_9;
                break;
            case 10:
                res_id = R.string.DefaultText_Month_10;
                break;
            case 11:
                res_id = R.string.DefaultText_Month_11;
                break;
            case 12:
                res_id = R.string.DefaultText_Month_12;
                break;
            default:
                return "";
        }
        return context.getString(res_id);
    }

    public static String formatYear(Context context, int year) {
        // Without a context only the bare number is returned; otherwise the year_tag string is
        // appended, and Locale.US keeps the digits ASCII in every locale.
        if (context == null)
            return "" + year;
        else
            return String.format(Locale.US, "%d%s", year, context.getString(R.string.year_tag));
    }

    /*
     * SharedPreferences support
     * */
    private static final String PREF_NAME = "PHR_SYS";

    public static String getPrefString(Context context, String key) {
        if (context == null || key == null) return null;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A key never stored gives "", while a null context or key gives null.
        return pref.getString(key, "");
    }


    public static void setPrefString(Context context, String key, String value) {
        if (context == null || key == null) return;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after already sees the new value.
        editor.apply();
    }


    public static boolean getPrefBoolean(Context context, String key) {
        if (context == null || key == null) return false;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, false);
    }


    public static void setPrefBoolean(Context context, String key, boolean value) {
        if (context == null) return;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int getPrefInt(Context context, String key, int defaultValue) {
        if (context == null || key == null) return defaultValue;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

}
