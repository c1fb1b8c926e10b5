/*
 * Full-screen picker that lets the user step year, month, day, hour, minute and second up or down
 * with buttons and returns the chosen values to the caller. onCreate wires every button to one
 * listener, hides the action bar and seeds the fields from the launching intent's select_date_*
 * extras. Each step goes through updateViews, which wraps or clamps the fields into valid ranges
 * before redrawing. OK returns result code 303 with the six values under the same extra keys used
 * for reading; cancel and back return 304 with no values. Month is 1-based throughout this
 * activity.
 */
package com.altelio.mydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

public class DateTimeActivity extends AppCompatActivity {

    /*
     * Data member
     * */
    // Views
    TextView yearView = null;
    TextView monthView = null;
    TextView dayView = null;
    TextView hourView = null;
    TextView minuteView = null;
    TextView secondView = null;

    // Datetime values
    int year = 0;
    /**
     * Kept 1 to 12 here; it is converted to Calendar's zero-based month only where a Calendar is
     * built.
     */
    int month = 0;
    int day = 0;
    int hour = 0;
    int minute = 0;
    int second = 0;

    /**
     * The step buttons change one field and then fall through to updateViews; OK, Cancel and Today
     * return early because they either finish the activity or redraw on their own.
     */
    View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.btnYearUp: {
                year++;
                break;
            }
            case R.id.btnYearDown: {
                year--;
                break;
            }
            case R.id.btnMonthUp: {
                month++;
                break;
            }
            case R.id.btnMonthDown: {
                month--;
                break;
            }
            case R.id.btnDayUp: {
                day++;
                break;
            }
            case R.id.btnDayDown: {
                day--;
                break;
            }
            case R.id.btnHourUp: {
                hour++;
                break;
            }
            case R.id.btnHourDown: {
                hour--;
                break;
            }
            case R.id.btnMinuteUp: {
                minute++;
                break;
            }
            case R.id.btnMinuteDown: {
                minute--;
                break;
            }
            case R.id.btnSecondUp: {
                second++;
                break;
            }
            case R.id.btnSecondDown: {
                second--;
                break;
            }
            case R.id.btnDayOK: {
                // The fields were normalised by the last updateViews, so the values returned are
                // already in range.
                finishWithResult(true, year, month, day, hour, minute, second);
                return;
            }
            case R.id.btnDayCancel: {
                cancel();
                return;
            }
            case R.id.btnSetToday: {
                setToday();
                return;
            }
            default:
                return;
        }
        updateViews();
    };

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    private void initViews() {
        findViewById(R.id.btnYearUp).setOnClickListener(onClickListener);
        findViewById(R.id.btnYearDown).setOnClickListener(onClickListener);
        findViewById(R.id.btnMonthUp).setOnClickListener(onClickListener);
        findViewById(R.id.btnMonthDown).setOnClickListener(onClickListener);
        findViewById(R.id.btnDayUp).setOnClickListener(onClickListener);
        findViewById(R.id.btnDayDown).setOnClickListener(onClickListener);
        findViewById(R.id.btnHourUp).setOnClickListener(onClickListener);
        findViewById(R.id.btnHourDown).setOnClickListener(onClickListener);
        findViewById(R.id.btnMinuteUp).setOnClickListener(onClickListener);
        findViewById(R.id.btnMinuteDown).setOnClickListener(onClickListener);
        findViewById(R.id.btnSecondUp).setOnClickListener(onClickListener);
        findViewById(R.id.btnSecondDown).setOnClickListener(onClickListener);
        findViewById(R.id.btnDayOK).setOnClickListener(onClickListener);
        findViewById(R.id.btnDayCancel).setOnClickListener(onClickListener);
        findViewById(R.id.btnSetToday).setOnClickListener(onClickListener);

        yearView = findViewById(R.id.txtViewYear);
        monthView = findViewById(R.id.txtViewMonth);
        dayView = findViewById(R.id.txtViewDay);
        hourView = findViewById(R.id.txtViewHour);
        minuteView = findViewById(R.id.txtViewMinute);
        secondView = findViewById(R.id.txtViewSecond);
    }

    private void finishWithResult(boolean success, int year, int month, int day, int hour, int min, int sec) {
        Intent result = new Intent();
        result.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (success) {
            result.putExtra("select_date_year", year);
            result.putExtra("select_date_month", month);
            result.putExtra("select_date_day", day);
            result.putExtra("select_date_hour", hour);
            result.putExtra("select_date_minute", min);
            result.putExtra("select_date_second", sec);
        }
        // Callers tell confirm from cancel by this code: 303 carries the six extras and 304
        // carries none.
        this.setResult(success ? 303 : 304, result);
        finish();
        // Called after finish so the closing transition plays with no animation.
        overridePendingTransition(0, 0);
    }

    private void cancel() {
        finishWithResult(false, 0, 0, 0, 0, 0, 0);
    }

    /**
     * @param max   : max value
     * @param min   : min value
     * @param value : value to check
     * @param wrap  : wrap around to the other limit when out of range, otherwise stick to the nearest limit
     */
    int clamp(int max, int min, int value, boolean wrap) {
        // With wrap true, a value past either limit wraps to the opposite one; for example
        // clamp(12, 1, 13, true) gives 1 and clamp(12, 1, 0, true) gives 12. With wrap false it
        // stays at the nearest limit.
        if (max < value) return wrap ? min : max;
        if (min > value) return wrap ? max : min;
        return value;
    }

    private void updateViews() {
        /// Process Date boundary
        month = clamp(12, 1, month, true);
        hour = clamp(23, 0, hour, true);
        minute = clamp(59, 0, minute, true);
        second = clamp(59, 0, second, true);

        Calendar calc = Calendar.getInstance();
        // Day is set to 1 so a lenient Calendar cannot roll an out-of-range day into the next
        // month before the month's length is read; for example, year 2024 and month 2 give
        // maxMonthDay 29.
        calc.set(year, month - 1, 1);
        int maxMonthDay = calc.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The year does not wrap; it stops at 1900 at the low end.
        year = clamp(calc.getActualMaximum(Calendar.YEAR), 1900, year, false);
        // Day wraps within the month just measured; for example, in February 2024 day 30 becomes 1
        // and day 0 becomes 29.
        day = clamp(maxMonthDay, 1, day, true);

        // default_year and default_date are format resources that each take one integer.
        String strYear = String.format(getString(R.string.default_year), year);
        String strMonth = String.format(getString(R.string.default_date), month);
        String strDay = String.format(getString(R.string.default_date), day);
        String strHour = String.format(getString(R.string.default_date), hour);
        String strMinute = String.format(getString(R.string.default_date), minute);
        String strSecond = String.format(getString(R.string.default_date), second);

        yearView.setText(strYear);
        monthView.setText(strMonth);
        dayView.setText(strDay);
        hourView.setText(strHour);
        minuteView.setText(strMinute);
        secondView.setText(strSecond);
    }

    void loadFromIntent(Intent i) {
        if (i == null) {
            // With no intent the picker starts at the current date and time.
            setToday();
            return;
        }

        // Missing extras fall back to 1 January 2018 at 00:00:00.
        year = i.getIntExtra("select_date_year", 2018);
        month = i.getIntExtra("select_date_month", 1);
        day = i.getIntExtra("select_date_day", 1);
        hour = i.getIntExtra("select_date_hour", 0);
        minute = i.getIntExtra("select_date_minute", 0);
        second = i.getIntExtra("select_date_second", 0);

        updateViews();
    }

    void setToday() {
        Calendar calc = Calendar.getInstance();
        year = calc.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so 1 is added to match this activity's 1-based month.
        month = calc.get(Calendar.MONTH) + 1;
        day = calc.get(Calendar.DAY_OF_MONTH);
        hour = calc.get(Calendar.HOUR_OF_DAY);
        minute = calc.get(Calendar.MINUTE);
        second = calc.get(Calendar.SECOND);
        updateViews();
    }

    @Override
    public void onBackPressed() {
        // Back returns the 304 cancel result through the same path as the Cancel button instead of
        // the default behaviour.
        cancel();
    }

    /*
     * Override methods
     * */
    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_date_time);
        // Must run before loadFromIntent, because updateViews writes into the TextViews that
        // initViews looks up.
        initViews();
        // Define views and go
        setupActionBar();

        loadFromIntent(getIntent());
    }
}
