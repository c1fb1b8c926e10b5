/*
 * Holds display values in public static fields that `initialize` loads from colour resources, and
 * wraps two preference entries through PhrUtils: the simple password string and the fingerprint
 * flag. Until `initialize` runs with a context, every colour field holds 0. `startDayOfWeek`
 * starts as Sunday, and any caller can reassign it, as the tests do.
 * `AccountService.removeUserPassword` clears the simple password by calling `savePassword` with an
 * empty string.
 */
package common.security.account;

import android.content.Context;

import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.R;

import java.util.Calendar;

/**
 * The screens' colours and first weekday, and the simple password and fingerprint settings.
 */
public class ListColors {

    /**
     * These keys name the stored preferences; renaming them would leave values saved under the old
     * names unread.
     */
    private static final String PREF_SIMPLE_PASSWORD = "simple_password";
    private static final String PREF_USE_FINGERPRINT = "use_fingerprint";

    /**
     * Each static colour stays 0 until `initialize` has run with a context.
     */
    public static int HEAD_BACKGROUND;
    public static int TITLE_TEXT_COLOR;
    public static int HISTORY_TEXT_COLOR;
    public static int cellBackground;
    public static int sectionBackground;
    public static int sectionText;
    public static int yearSectionBackground;
    public static int yearSectionText;
    public static int dateBackground;
    public static int dateText;
    public static int dayOfWeekBackground;
    public static int dayOfWeekText;
    public static int titleBgColor;
    public static int titleTextColor;
    /**
     * Holds a Calendar weekday constant; the calendar test sets MONDAY and expects the weekday
     * labels to start at Monday.
     */
    public static int startDayOfWeek = Calendar.SUNDAY;

    public static void initialize(Context context) {
        HEAD_BACKGROUND = context.getColor(R.color.head_background);
        TITLE_TEXT_COLOR = context.getColor(R.color.title_text);
        HISTORY_TEXT_COLOR = context.getColor(R.color.history_text);
        cellBackground = context.getColor(R.color.cell_background);
        sectionBackground = context.getColor(R.color.section_background);
        sectionText = context.getColor(R.color.section_text);
        yearSectionBackground = context.getColor(R.color.year_section_background);
        yearSectionText = context.getColor(R.color.year_section_text);
        dateBackground = context.getColor(R.color.date_background);
        dateText = context.getColor(R.color.date_text);
        dayOfWeekBackground = context.getColor(R.color.day_of_week_background);
        dayOfWeekText = context.getColor(R.color.day_of_week_text);
        // Reads the same resources as HEAD_BACKGROUND and TITLE_TEXT_COLOR, so each pair always
        // starts out equal.
        titleBgColor = context.getColor(R.color.head_background);
        titleTextColor = context.getColor(R.color.title_text);
    }

    public static boolean hasPassword(Context context) {
        // True exactly when `PhrUtils.isEmpty` rejects the stored string.
        return !PhrUtils.isEmpty(getPassword(context));
    }

    public static String getPassword(Context context) {
        return PhrUtils.getPrefString(context, PREF_SIMPLE_PASSWORD);
    }

    public static void savePassword(Context context, String password) {
        PhrUtils.setPrefString(context, PREF_SIMPLE_PASSWORD, password);
    }

    public static boolean isFingerprintEnabled(Context context) {
        return PhrUtils.getPrefBoolean(context, PREF_USE_FINGERPRINT);
    }

    public static void setFingerprintEnabled(Context context, boolean enabled) {
        PhrUtils.setPrefBoolean(context, PREF_USE_FINGERPRINT, enabled);
    }
}
