/*
 * Shows one month of diary entries as a grid of day cells and returns the user's choice to the
 * calling screen as a result Intent. onStart resets the shown month to today each time the screen
 * starts. The arrow buttons step the year and month fields and then redraw through updateCalendar.
 * updateCalendar reads that month's entries through EncKeyDbHelper and writes a count into each
 * cell collected by setupDayViews. Tapping a day with entries, confirming creation on an empty
 * day, and pressing back all end in finishWithResult, which is the only place this class finishes.
 */
package com.altelio.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.DebugLog;
import com.altelio.mydiary.R;
import com.altelio.mydiary.model.DiaryEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.altelio.mydiary.database.DatabaseNames;
import common.security.account.ListColors;

public class CalendarActivity extends AppCompatActivity {

    /**
     * Header labels for the seven grid columns; updateCalendar fills them in an order rotated by
     * the configured first weekday.
     */
    private TextView dayOfWeekLabel1 = null;
    private TextView dayOfWeekLabel2 = null;
    private TextView dayOfWeekLabel3 = null;
    private TextView dayOfWeekLabel4 = null;
    private TextView dayOfWeekLabel5 = null;
    private TextView dayOfWeekLabel6 = null;
    private TextView dayOfWeekLabel7 = null;

    /**
     * Day cells in the order of their numeric name suffix; the cell for day d of the shown month
     * is at index startIndex + d - 1.
     */
    private ArrayList<CalendarDayView> dayViews = null;
    private Button thisMonthButton = null;

    private RelativeLayout customAlertLayout = null;
    private LinearLayout waitLayout = null;

    /**
     * Shown date; month is zero-based as in Calendar.MONTH (0 = January). These starting values
     * are overwritten in onStart before the first draw.
     */
    private int year = 2018;
    private int month = 0;
    private int day = 1;

    @Override
    public void onBackPressed() {
        // Back returns the shown month with isCreate false; day is whatever onStart set, since
        // month navigation changes only year and month.
        finishWithResult(this.year, this.month, this.day, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen jumps back to the current month rather
        // than the one last viewed.
        Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        updateCalendar(this.year, this.month, this.day);
    }

    private void initViews() {
        this.waitLayout = findViewById(R.id.waitView);
        this.dayOfWeekLabel1 = findViewById(R.id.viewDayOfWeek1);
        this.dayOfWeekLabel2 = findViewById(R.id.viewDayOfWeek2);
        this.dayOfWeekLabel3 = findViewById(R.id.viewDayOfWeek3);
        this.dayOfWeekLabel4 = findViewById(R.id.viewDayOfWeek4);
        this.dayOfWeekLabel5 = findViewById(R.id.viewDayOfWeek5);
        this.dayOfWeekLabel6 = findViewById(R.id.viewDayOfWeek6);
        this.dayOfWeekLabel7 = findViewById(R.id.viewDayOfWeek7);
        this.thisMonthButton = findViewById(R.id.btnThisMonth);
        ImageButton previousBtn = findViewById(R.id.btnAfterMonth);
        ImageButton nextBtn = findViewById(R.id.btnNextMonth);

        previousBtn.setOnClickListener(v -> showPreviousMonth());
        nextBtn.setOnClickListener(v -> showNextMonth());
        // Cells are collected here in onCreate, before onStart first calls updateCalendar, which
        // iterates dayViews.
        setupDayViews();
    }

    private void finishWithResult(int year, int month, int day, boolean isCreate) {
        // The wait overlay is made visible just before finishing and stays up until the activity
        // is gone.
        if (this.waitLayout != null) {
            this.waitLayout.setVisibility(View.VISIBLE);
        }
        Intent resultIntent = new Intent();
        // The same code is sent both as an extra and as the result code; month is sent zero-based,
        // as held in the fields.
        resultIntent.putExtra("result_param_move_page", 802);
        resultIntent.putExtra("result_param_move_year", year);
        resultIntent.putExtra("result_param_move_month", month);
        resultIntent.putExtra("result_param_move_day", day);
        resultIntent.putExtra("result_param_make_new_entry", isCreate);
        setResult(802, resultIntent);
        finish();
    }

    private void showPreviousMonth() {
        // Wraps January (0) back to December (11) of the previous year, e.g. 2018/0 becomes
        // 2017/11.
        if (this.month <= 0) {
            this.month = 11;
            this.year--;
        } else {
            this.month--;
        }
        updateCalendar(this.year, this.month, this.day);
    }
    private void showNextMonth() {
        // Wraps December (11) forward to January (0) of the next year, e.g. 2018/11 becomes
        // 2019/0.
        if (this.month >= 11) {
            this.month = 0;
            this.year++;
        } else {
            this.month++;
        }
        updateCalendar(this.year, this.month, this.day);
    }
    private void setupDayViews() {
        // Reuses the list if it already exists, so a repeated call does not add the cells twice.
        if (this.dayViews == null) {
            this.dayViews = new ArrayList<>();
        } else {
            this.dayViews.clear();
        }

        // The grid holds 6 weeks of 7 day cells, named viewDay1 .. viewDay42
        for (int i = 1; i <= 42; i++) {
            String resName = "viewDay" + i;
            // Ids are resolved by name at run time; a name with no matching view yields null, and
            // that cell is skipped.
            int resId = this.getResources().getIdentifier(resName, "id", this.getPackageName());
            CalendarDayView dayView = this.findViewById(resId);
            if (dayView != null) {
                // The listener reads year and month from the activity fields when a cell is
                // tapped, so it reports the month currently shown, not the month at setup.
                dayView.setCalendarDayViewListener(new CalendarDayView.CalendarDayViewListener() {
                    @Override
                    public void onEmptyDaySelected(int day) {
                        DebugLog.logDebug("CA", "DD_2 Day = " + day);
                        // An empty day asks for confirmation before finishing with isCreate true.
                        showCreateEntryAlert(day);


                    }

                    @Override
                    public void onDayWithEntriesSelected(int day) {
                        DebugLog.logDebug("CA", "DD_1 Day = " + day);
                        finishWithResult(CalendarActivity.this.year, CalendarActivity.this.month, day, false);
                    }
                });
                this.dayViews.add(dayView);
            }
        }
    }

    private void updateCalendar(int year, int month, int day) {

        // The label shows a one-based month, e.g. year 2018 and month 0 give "2018 / 1".
        String monthStr = year + " / " + (month + 1);
        if (this.thisMonthButton != null) {
            this.thisMonthButton.setText(monthStr);
        }

        for (CalendarDayView dayView : this.dayViews) {
            if (dayView == null) {
                continue;
            }
            // Every cell is cleared first: day 0 hides the number and dims the cell, so cells the
            // fill loop below does not reach stay blank.
            dayView.setDayData(0, 0, 0, 0);
        }

        EncKeyDbHelper encKeyDbHelper = new EncKeyDbHelper(this, DatabaseNames.getDatabaseName());
        // Fetches the shown month's entries once; countEntriesOnDay then scans this list for each
        // day.
        ArrayList<DiaryEntry> diaryEntryList = encKeyDbHelper.diaryDatabase.getEntriesByMonth(encKeyDbHelper, year, month, 1, SharedKeyHolder.secretKey);

        String dayOfWeekStrings[] = new String[7];
        int dayOfWeekIds[] = new int[] {R.string.calendar_sun_s, R.string.calendar_mon_s, R.string.calendar_tue_s, R.string.calendar_wed_s, R.string.calendar_thu_s, R.string.calendar_fri_s, R.string.calendar_sat_s };
        // Rotate the weekday labels so the configured first day of the week comes first
        int startWeekDay = ListColors.startDayOfWeek - 1;
        for(int i=0; i<7; i++) {
            // With startDayOfWeek 2, startWeekDay is 1, so column 0 gets Monday and column 6 wraps
            // around to Sunday (index 0).
            int id = ((i+startWeekDay)%7);
            dayOfWeekStrings[i] = getString(dayOfWeekIds[id]);
        }
        this.dayOfWeekLabel1.setText(dayOfWeekStrings[0]);
        this.dayOfWeekLabel2.setText(dayOfWeekStrings[1]);
        this.dayOfWeekLabel3.setText(dayOfWeekStrings[2]);
        this.dayOfWeekLabel4.setText(dayOfWeekStrings[3]);
        this.dayOfWeekLabel5.setText(dayOfWeekStrings[4]);
        this.dayOfWeekLabel6.setText(dayOfWeekStrings[5]);
        this.dayOfWeekLabel7.setText(dayOfWeekStrings[6]);

        Calendar c = Calendar.getInstance();
        // Only the first of the month matters here; its weekday and the month's length decide
        // where the days sit in the grid.
        c.set(year, month, 1);
        int firstDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        int lastDayOfMonth = c.getActualMaximum(Calendar.DATE);

        int startIndex = 0;
        // Maps Calendar.SUNDAY..SATURDAY to columns 0..6 of a Sunday-first grid.
        if (firstDayOfWeek == Calendar.SUNDAY) {
            startIndex = 0;
        } else if (firstDayOfWeek == Calendar.MONDAY) {
            startIndex = 1;
        } else if (firstDayOfWeek == Calendar.TUESDAY) {
            startIndex = 2;
        } else if (firstDayOfWeek == Calendar.WEDNESDAY) {
            startIndex = 3;
        } else if (firstDayOfWeek == Calendar.THURSDAY) {
            startIndex = 4;
        } else if (firstDayOfWeek == Calendar.FRIDAY) {
            startIndex = 5;
        } else if (firstDayOfWeek == Calendar.SATURDAY) {
            startIndex = 6;
        }
        // Shifts the column to match the rotated header; adding 7 keeps the result non-negative.
        // Example: a month starting on Wednesday (3) with startWeekDay 1 gives (3 - 1 + 7) % 7 =
        // 2, the third column.
        startIndex = (startIndex-startWeekDay+7)%7;

        DebugLog.logDebug("CA", String.format(Locale.US, "First Day = %d / Last Day = %d / Start Index = %d", firstDayOfWeek, lastDayOfMonth, startIndex));

        // startIndex is at most 6 and a month has at most 31 days, so the largest index reached is
        // 36, within the 42 named cells.
        for (int i = 0; i < lastDayOfMonth; i++) {
            CalendarDayView dayView = this.dayViews.get(startIndex + i);
            if (dayView == null) {
                continue;
            }

            int d = i + 1;
            int diaryCount = countEntriesOnDay(diaryEntryList, d);
            // Only diary counts are filled in; the job and financial counts are always 0 here.
            dayView.setDayData(d, diaryCount, 0, 0);
        }
    }

    private int countEntriesOnDay(ArrayList<DiaryEntry> diaryEntryList, int day) {
        // A null list counts as zero entries for every day.
        if (diaryEntryList == null) {
            return 0;
        }

        // A day outside 0..31 returns 0 without scanning the list.
        if (day < 0 || day > 31) {
            return 0;
        }

        int diaryCount = 0;
        for (DiaryEntry entry : diaryEntryList) {
            if (entry == null) {
                continue;
            }

            if (entry.createdAt == null) {
                continue;
            }

            // Only the day of month is compared; year and month are not checked here, so the list
            // is expected to hold a single month.
            if (entry.createdAt.get(Calendar.DAY_OF_MONTH) == day) {
                diaryCount++;
            }
        }
        return diaryCount;
    }

    private void showCustomAlert(boolean show) {
        // Looks up the overlay once and caches it; if the layout lacks it, show and hide do
        // nothing.
        if (this.customAlertLayout == null) {
            RelativeLayout layout = this.findViewById(R.id.layCustomAlert);
            if (layout == null) {
                return;
            }
            this.customAlertLayout = layout;
        }

        this.customAlertLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showCreateEntryAlert(final int day) {
        // Shows the overlay with both buttons. The click listeners are replaced on each call, so
        // only the most recently tapped day is bound.
        showCustomAlert(true);
        TextView messageView = this.findViewById(R.id.txtCustomAlertMessage);
        if (messageView != null) {
            messageView.setText(R.string.alert_request_title_create_diary);
        }

        LinearLayout cancelLayout = this.findViewById(R.id.layCustomAlertCancel);
        if (cancelLayout != null) {
            cancelLayout.setVisibility(View.VISIBLE);
        }
        Button confirmButton = this.findViewById(R.id.btnCustomAlertConfirm);
        Button cancelButton = this.findViewById(R.id.btnCustomAlertCancel);

        if (confirmButton != null) {
            confirmButton.setText(this.getString(R.string.alert_create));
            confirmButton.setOnClickListener(v -> {
                showCustomAlert(false);
                // year and month are read when the user confirms; day is the one captured when the
                // alert opened.
                finishWithResult(year, month, day, true);
            });
        }
        if (cancelButton != null) {
            cancelButton.setText(this.getString(R.string.alert_cancel));
            cancelButton.setOnClickListener(v -> showCustomAlert(false));
        }
    }
}
