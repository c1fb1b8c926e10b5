/*
 * Drives MainActivity, ListActivity, CalendarActivity and ShortViewActivity through the Flow
 * helpers, after inserting entries directly through the diary database. Main acts as the hub: a
 * screen finishes with a result code, `giveResult` hands that code to Main, and `next` starts
 * whatever Main opens in response. Each test starts with the key in SharedKeyHolder and Sunday as
 * the first weekday. Checks cover per-day counts in the month grid, moving between months, opening
 * the list at a day or the editor for an empty day, grid column placement, the short view's counts
 * and buttons, and month-day lookups across years.
 */
package com.altelio.calendar;

import static com.altelio.Flow.click;
import static com.altelio.Flow.giveResult;
import static com.altelio.Flow.launch;
import static com.altelio.Flow.next;
import static com.altelio.Flow.shown;
import static com.altelio.Flow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altelio.Flow;
import com.altelio.main.MainActivity;
import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.AddNewEntry.AddNewDiaryEntryActivity;
import com.altelio.mydiary.ListActivity;
import com.altelio.mydiary.R;
import com.altelio.mydiary.database.DatabaseNames;
import com.altelio.mydiary.model.DiaryEntry;
import com.altelio.shortview.ShortViewActivity;

import common.security.account.AccountService;
import common.security.account.ListColors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarAndShortViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void fixedKey() {
        // Built from the same text AccountService uses, so rows written here decrypt when the
        // screens read them.
        SharedKeyHolder.secretKey = AccountService.makeSecretKey("12345678901234567890123456789012");
        // Resets the static that `gridRules` changes, so the other tests see a Sunday start.
        ListColors.startDayOfWeek = Calendar.SUNDAY;
    }

    /**
     * Fixes the hour at 9 while minutes and seconds keep the current time. For monthsAgo 1, day 3
     * in March, this gives 3 February at 9 o'clock.
     */
    private static Calendar date(int monthsAgo, int day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsAgo);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, 9);
        return c;
    }

    /**
     * Inserts into chapter 1 through the same database call the editor uses, and fails the test if
     * the insert is refused.
     */
    private void write(String title, Calendar date) {
        DiaryEntry entry = new DiaryEntry();
        entry.title = title;
        entry.createdAt = date;
        entry.modifiedAt = date;
        EncKeyDbHelper db = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        assertTrue(db.diaryDatabase.insertEntry(db, entry, 1, SharedKeyHolder.secretKey));
    }

    /** Main -> list -> the list's calendar button -> Main opens the calendar. */
    private CalendarActivity openCalendar(Activity main) throws Exception {
        // With no PIN set, Main's first screen is the list.
        ListActivity list = next(main);
        click(list, R.id.btnCalendar);
        // The list's calendar button finishes the list with code 808, which is what makes Main
        // open the calendar.
        assertEquals(808, shadowOf(list).getResultCode());
        giveResult(list, main);
        return next(main);
    }

    /** The grid cell that shows the given day of the shown month. */
    private static CalendarDayView cell(Activity calendar, int day) {
        // Searches all 42 cells, viewDay1 to viewDay42. A cell counts only if its day label is
        // shown and reads that day.
        for (int i = 1; i <= 42; i++) {
            CalendarDayView view = calendar.findViewById(calendar.getResources().getIdentifier("viewDay" + i, "id", calendar.getPackageName()));
            TextView dayText = view.findViewById(R.id.txtDay);
            if (dayText.isShown() && dayText.getText().toString().equals(String.valueOf(day))) return view;
        }
        throw new AssertionError("no cell for day " + day);
    }

    private static String count(Activity calendar, int day) {
        CalendarDayView view = cell(calendar, day);
        // Returns an empty string when the cell's diary badge is hidden.
        return view.findViewById(R.id.layDiary).isShown() ? ((TextView) view.findViewById(R.id.txtDiaryCount)).getText().toString() : "";
    }

    private static String month(Calendar c) {
        // Matches the month label's format with a 1-based month, for example "2024 / 3".
        return c.get(Calendar.YEAR) + " / " + (c.get(Calendar.MONTH) + 1);
    }

    @Test
    public void monthCountsAndMoves() throws Exception {
        write("First A", date(0, 1));
        write("First B", date(0, 1));
        // Two entries go on day 1 of this month and one on day 2 of last month.
        write("Last month", date(1, 2));
        Activity main = launch(new Intent(context, MainActivity.class));
        CalendarActivity calendar = openCalendar(main);

        assertEquals(month(date(0, 1)), text(calendar, R.id.btnThisMonth));
        assertEquals("2", count(calendar, 1));
        assertEquals("", count(calendar, 2));

        // btnAfterMonth steps back one month, which is why the expected label is date(1, 1).
        click(calendar, R.id.btnAfterMonth);
        assertEquals(month(date(1, 1)), text(calendar, R.id.btnThisMonth));
        assertEquals("1", count(calendar, 2));
        assertEquals("", count(calendar, 1));

        calendar.onBackPressed();
        giveResult(calendar, main);
        // Going back from the calendar leads Main to open the list again.
        assertTrue(shadowOf(main).peekNextStartedActivity().getComponent().getClassName().endsWith("ListActivity"));
    }

    @Test
    public void dayWithEntriesOpensTheListAtThatDay() throws Exception {
        write("Target", date(1, 3));
        // Forty newer entries push the target far from the top, so opening the list at its day
        // still has to reach it.
        for (int i = 0; i < 40; i++) write("Recent " + i, Calendar.getInstance());
        Activity main = launch(new Intent(context, MainActivity.class));
        CalendarActivity calendar = openCalendar(main);
        click(calendar, R.id.btnAfterMonth);
        cell(calendar, 3).findViewById(R.id.btnDate).performClick();
        // Tapping a day that has entries finishes the calendar with 802.
        assertEquals(802, shadowOf(calendar).getResultCode());
        giveResult(calendar, main);

        ListActivity list = next(main);
        // list_month carries the 0-based Calendar month.
        assertEquals(3, list.getIntent().getIntExtra("list_day", -1));
        assertEquals(date(1, 3).get(Calendar.MONTH), list.getIntent().getIntExtra("list_month", -1));
        ListView listView = list.findViewById(R.id.listView);
        assertEquals("Target", ((DiaryEntry) listView.getItemAtPosition(listView.getCount() - 1)).title);
    }

    @Test
    public void emptyDayPromptsToCreate() throws Exception {
        Activity main = launch(new Intent(context, MainActivity.class));
        CalendarActivity calendar = openCalendar(main);
        click(calendar, R.id.btnAfterMonth);
        cell(calendar, 4).findViewById(R.id.btnDate).performClick();
        // A day without entries shows the in-screen create prompt instead of finishing with a
        // result.
        assertEquals(context.getString(R.string.alert_request_title_create_diary), text(calendar, R.id.txtCustomAlertMessage));
        click(calendar, R.id.btnCustomAlertCancel);
        assertFalse(shown(calendar, R.id.layCustomAlert));
        // Cancel only hides the prompt; the calendar keeps running.
        assertFalse(calendar.isFinishing());

        cell(calendar, 4).findViewById(R.id.btnDate).performClick();
        click(calendar, R.id.btnCustomAlertConfirm);
        giveResult(calendar, main);
        ListActivity list = next(main);
        // Main opens the list, and the list opens the editor with the add-date extras that its
        // `readIntentExtras` reads.
        AddNewDiaryEntryActivity editor = next(list);
        Intent asked = editor.getIntent();
        assertEquals(date(1, 4).get(Calendar.YEAR), asked.getIntExtra("new_entry_add_date_year", -1));
        assertEquals(date(1, 4).get(Calendar.MONTH), asked.getIntExtra("new_entry_add_date_month", -1));
        assertEquals(4, asked.getIntExtra("new_entry_add_date_day", -1));
    }

    @Test
    public void gridRules() throws Exception {
        // With a Monday start, label 1 reads Monday and label 7 reads Sunday.
        ListColors.startDayOfWeek = Calendar.MONDAY;
        CalendarActivity calendar = launch(new Intent(context, CalendarActivity.class));
        int[] labels = {R.id.viewDayOfWeek1, R.id.viewDayOfWeek2, R.id.viewDayOfWeek3, R.id.viewDayOfWeek7};
        int[] names = {R.string.calendar_mon_s, R.string.calendar_tue_s, R.string.calendar_wed_s, R.string.calendar_sun_s};
        for (int i = 0; i < labels.length; i++) assertEquals(context.getString(names[i]), text(calendar, labels[i]));

        // Next from December goes to January of the next year; each first day sits in its weekday's column.
        Calendar shown = date(0, 1);
        for (int i = 0; i < 13; i++) {
            // Column of the first day: if it falls on a Wednesday, (4 − 2 + 7) % 7 = 2, which is
            // cell viewDay3.
            int column = (shown.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
            assertEquals(month(shown), text(calendar, R.id.btnThisMonth));
            assertEquals(calendar.getResources().getIdentifier("viewDay" + (column + 1), "id", calendar.getPackageName()), cell(calendar, 1).getId());
            // Thirteen forward steps always pass at least one December-to-January turn.
            click(calendar, R.id.btnNextMonth);
            shown.add(Calendar.MONTH, 1);
        }
        // Thirteen steps back return the grid to the current month.
        for (int i = 0; i < 13; i++) click(calendar, R.id.btnAfterMonth);
        assertEquals(month(date(0, 1)), text(calendar, R.id.btnThisMonth));
    }

    @Test
    public void shortViewCountsAndButtons() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        Calendar yearsAgo = (Calendar) yesterday.clone();
        yearsAgo.add(Calendar.YEAR, -2);
        write("Today 1", Calendar.getInstance());
        write("Today 2", Calendar.getInstance());
        write("Yesterday", yesterday);
        write("Years ago", yearsAgo);
        // This month holds the two entries made today, plus yesterday's entry when yesterday falls
        // in the same month.
        int monthCount = 2 + (yesterday.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) ? 1 : 0);

        Activity main = launch(new Intent(context, MainActivity.class));
        ListActivity list = next(main);
        // The list's history text leads, through Main, to the short view.
        click(list, R.id.txtViewUserHistory);
        giveResult(list, main);
        ShortViewActivity shortView = next(main);
        assertTrue(text(shortView, R.id.txtTest1).endsWith(": 2"));
        assertTrue(text(shortView, R.id.txtTest2).endsWith(": 1"));
        assertTrue(text(shortView, R.id.txtTest3).endsWith(": 2"));
        assertTrue(text(shortView, R.id.txtTest4).endsWith(": " + monthCount));

        click(shortView, R.id.btnMyDiary);
        giveResult(shortView, main);
        assertTrue(next(main) instanceof ListActivity);

        shortView = launch(new Intent(context, ShortViewActivity.class));
        click(shortView, R.id.btnCalendar);
        // The short view was launched directly, so its result is handed to Main with an intent
        // naming ShortViewActivity, as if Main had started it.
        shadowOf(main).receiveResult(new Intent(context, ShortViewActivity.class).setClass(main, ShortViewActivity.class), shadowOf(shortView).getResultCode(), shadowOf(shortView).getResultIntent());
        assertTrue(next(main) instanceof CalendarActivity);

        shortView = launch(new Intent(context, ShortViewActivity.class));
        // The first back press leaves the short view open; only the second one finishes it.
        shortView.onBackPressed();
        assertFalse(shortView.isFinishing());
        shortView.onBackPressed();
        assertTrue(shortView.isFinishing());
    }

    @Test
    public void sameDayInOtherYearsForEveryMonth() {
        Calendar january = Calendar.getInstance();
        // The two entries fall in different years and months, so each lookup must match by month
        // and day alone.
        january.set(2020, Calendar.JANUARY, 5, 9, 0, 0);
        Calendar november = Calendar.getInstance();
        november.set(2019, Calendar.NOVEMBER, 12, 9, 0, 0);
        write("January", january);
        write("November", november);
        EncKeyDbHelper db = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        assertEquals("January", db.diaryDatabase.getEntriesByMonthDay(db, Calendar.JANUARY, 5, 1, SharedKeyHolder.secretKey).get(0).title);
        assertEquals("November", db.diaryDatabase.getEntriesByMonthDay(db, Calendar.NOVEMBER, 12, 1, SharedKeyHolder.secretKey).get(0).title);
        // A month and day with no entries returns null, not an empty list.
        assertNull(db.diaryDatabase.getEntriesByMonthDay(db, Calendar.JANUARY, 12, 1, SharedKeyHolder.secretKey));
    }
}
