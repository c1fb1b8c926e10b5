/*
 * One day cell of the month grid. It inflates its own layout, shows the day number with diary,
 * job-list and financial count badges, and passes taps to a listener. setDayData sets both what is
 * shown and the state onDayClicked reads later, so a cell ignores taps until setDayData gives it a
 * day of 1 or more. Taps go to onEmptyDaySelected or onDayWithEntriesSelected depending only on
 * the diary count.
 */
package com.altelio.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altelio.mydiary.R;

import java.util.Calendar;
import java.util.Locale;

public class CalendarDayView extends RelativeLayout {

    /**
     * Each callback receives the cell's day of month, which is always 1 or more.
     */
    interface CalendarDayViewListener {

        void onEmptyDaySelected(int day);

        void onDayWithEntriesSelected(int day);
    }

    private CalendarDayViewListener listener = null;

    private View mainLayout = null;
    private TextView dayText = null;
    private TextView diaryCountText = null;
    private TextView jobCountText = null;
    private TextView financialCountText = null;
    private LinearLayout diaryLayout = null;
    private LinearLayout jobLayout = null;
    private LinearLayout financialLayout = null;

    /**
     * 0 marks a blank cell; taps are ignored while day is below 1.
     */
    private int day = 0;
    private boolean hasEntries = false;

    /**
     * This two-argument constructor is the one used when the view is inflated from XML.
     */
    public CalendarDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // attachToRoot is true, so the cell layout becomes this view's child and the lookups below
        // search it.
        View view = LayoutInflater.from(context).inflate(R.layout.cell_calendar_day_layout, this, true);
        this.mainLayout = view.findViewById(R.id.layMain);
        Button dateButton = view.findViewById(R.id.btnDate);
        this.dayText = view.findViewById(R.id.txtDay);
        this.diaryCountText = view.findViewById(R.id.txtDiaryCount);
        this.jobCountText = view.findViewById(R.id.txtJobListCount);
        this.financialCountText = view.findViewById(R.id.txtFinancialCount);
        this.diaryLayout = view.findViewById(R.id.layDiary);
        this.jobLayout = view.findViewById(R.id.layJobList);
        this.financialLayout = view.findViewById(R.id.layFinancial);

        if (dateButton != null) {
            dateButton.setOnClickListener(v -> onDayClicked());
        }
    }

    private void onDayClicked() {
        // Blank cells, and cells with no listener set, ignore taps.
        if (this.day < 1) {
            return;
        }
        if (this.listener == null) {
            return;
        }

        if (this.hasEntries == false) {
            this.listener.onEmptyDaySelected(this.day);
        } else {
            this.listener.onDayWithEntriesSelected(this.day);
        }
    }

    public void setDayData(int day, int diaryCount, int jobListCount, int financialCount) {
        this.day = day;

        String dayStr = String.format(Locale.getDefault(), "%d", day);
        if (dayText != null) {
            dayText.setText(dayStr);
            // Day 0 hides the number; the text is still set to "0".
            dayText.setVisibility((day > 0) ? View.VISIBLE : View.GONE);
        }

        String diaryCountStr = String.format(Locale.getDefault(), "%d", diaryCount);
        // Each badge is visible only for a positive count, but its text is set either way.
        this.diaryLayout.setVisibility((diaryCount > 0) ? View.VISIBLE : View.GONE);
        this.diaryCountText.setText(diaryCountStr);

        String jobListCountStr = String.format(Locale.getDefault(), "%d", jobListCount);
        this.jobLayout.setVisibility((jobListCount > 0) ? View.VISIBLE : View.GONE);
        this.jobCountText.setText(jobListCountStr);

        String financialCountStr = String.format(Locale.getDefault(), "%d", financialCount);
        this.financialLayout.setVisibility((financialCount > 0) ? View.VISIBLE : View.GONE);
        this.financialCountText.setText(financialCountStr);

        // Tap routing depends on the diary count alone; job and financial counts do not make a day
        // count as having entries.
        this.hasEntries = (diaryCount > 0);
        // Every call resets the background to the same color resource.
        this.mainLayout.setBackgroundResource(R.color.calendar_cell_deactivate_color);
        // Cells outside the month are dimmed
        this.mainLayout.setAlpha(day > 0 ? 1.f : 0.6f);
    }

    public void setDate(Calendar calendar) {
        // Changes only the shown number; day and hasEntries, which drive taps, stay as setDayData
        // left them. A null calendar clears the text.
        String title = "";
        if (calendar != null) {
            title = "" + calendar.get(Calendar.DATE);
        }

        if (this.dayText != null) {
            this.dayText.setText(title);
        }
    }

    public void setCalendarDayViewListener(CalendarDayViewListener listener) {
        this.listener = listener;
    }
}
