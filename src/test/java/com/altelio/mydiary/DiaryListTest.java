/*
 * Exercises the diary list screen with a fixed shared key: writing, editing and deleting entries,
 * paging while scrolling, closing on a double back press, and the date headers the adapter places
 * between entries. Entries are stored through diaryDatabase.insertEntry, encrypted with
 * SharedKeyHolder.secretKey as set in the @Before method. The list opened from MainActivity reads
 * them back with that same key. A few tests call DiaryListAdapter and PhrUtils directly, without
 * any activity.
 */
package com.altelio.mydiary;

import static com.altelio.Flow.click;
import static com.altelio.Flow.giveResult;
import static com.altelio.Flow.launch;
import static com.altelio.Flow.next;
import static com.altelio.Flow.text;
import static com.altelio.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.altelio.Flow;
import com.altelio.main.MainActivity;
import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.AddNewEntry.AddNewDiaryEntryActivity;
import com.altelio.mydiary.SimpleNewEntry.SimpleNewEntryActivity;
import com.altelio.mydiary.database.DatabaseNames;
import com.altelio.mydiary.model.DiaryEntry;
import com.altelio.mydiary.model.Position;

import common.security.account.AccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiaryListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the shared key before each test so that write and the list use the same key.
     */
    @Before
    public void fixedKey() {
        SharedKeyHolder.secretKey = AccountService.makeSecretKey("12345678901234567890123456789012");
    }

    /**
     * Returns 09:00:00 on the day that lies the given number of days before today. A negative
     * value gives a future day: -2 is two days ahead. Milliseconds keep the current clock value.
     */
    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.add(Calendar.DATE, -days);
        return c;
    }

    /**
     * Stores one entry whose created and modified dates are equal and whose note is "note of "
     * plus the title. The test fails if insertEntry reports false.
     */
    private void write(String title, Calendar date) {
        DiaryEntry entry = new DiaryEntry();
        entry.title = title;
        entry.note = "note of " + title;
        entry.createdAt = date;
        entry.modifiedAt = date;
        EncKeyDbHelper db = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        assertTrue(db.diaryDatabase.insertEntry(db, entry, 1, SharedKeyHolder.secretKey));
    }

    /**
     * MainActivity's next activity is taken to be the list, which holds while no login is stored.
     */
    private ListActivity openList() throws Exception {
        Activity main = launch(new Intent(context, MainActivity.class));
        return next(main);
    }

    private static DiaryListAdapter adapter(ListActivity list) {
        return (DiaryListAdapter) ((ListView) list.findViewById(R.id.listView)).getAdapter();
    }

    /** Each row: a header's text in brackets, or an entry's title. */
    private static List<String> rows(ListActivity list) {
        List<String> rows = new ArrayList<>();
        DiaryListAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getCount(); i++) {
            DiaryEntry row = adapter.getItem(i);
            rows.add(row.isHeader ? "[" + row.headerText + "]" : row.title);
        }
        return rows;
    }

    /**
     * Returns the index in rows(), which counts header rows too, so it matches the adapter
     * position that item clicks expect. It is -1 when the title is absent.
     */
    private static int position(ListActivity list, String title) {
        return rows(list).indexOf(title);
    }

    @Test
    public void newEntryWithDateAndFeel() throws Exception {
        ListActivity list = openList();
        click(list, R.id.btnAddEntry);
        AddNewDiaryEntryActivity editor = next(list);
        type(editor, R.id.editTitle, "Picnic");
        type(editor, R.id.editNote, "In the park");

        // One day down followed by OK moves the date to yesterday. This is checked below through
        // the header directly above the saved row.
        click(editor, R.id.btnDate);
        DateTimeActivity picker = next(editor);
        click(picker, R.id.btnDayDown);
        click(picker, R.id.btnDayOK);
        giveResult(picker, editor);

        click(editor, R.id.btnFeel);
        SimpleNewEntryActivity feel = next(editor);
        click(feel, R.id.imgBtnFeel_Good);
        click(feel, R.id.btnConfirm);
        giveResult(feel, editor);
        // Once the chosen feel comes back, the feel button shows the name at index FEEL_GOOD of
        // the feel_names array.
        assertEquals(context.getResources().getStringArray(R.array.feel_names)[SimpleNewEntryActivity.FEEL_GOOD], text(editor, R.id.btnFeel));

        click(editor, R.id.btnSave);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        giveResult(editor, list);

        List<String> rows = rows(list);
        int at = rows.indexOf("Picnic");
        // A date of yesterday puts the Yesterday header directly above the new row.
        assertEquals("[" + context.getString(R.string.DefaultText_Yesterday) + "]", rows.get(at - 1));
        DiaryEntry saved = adapter(list).getItem(at);
        assertEquals("In the park", saved.note);
        assertEquals(SimpleNewEntryActivity.FEEL_GOOD, saved.feelsLike);
        assertEquals(daysAgo(1).get(Calendar.DAY_OF_MONTH), saved.createdAt.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void editEntry() throws Exception {
        write("Draft", daysAgo(3));
        ListActivity list = openList();
        ListView listView = list.findViewById(R.id.listView);
        int at = position(list, "Draft");
        // Clicks the row at its adapter position. The editor opens filled with the stored title
        // and note.
        listView.performItemClick(null, at, at);
        AddNewDiaryEntryActivity editor = next(list);
        assertEquals("Draft", text(editor, R.id.editTitle));
        assertEquals("note of Draft", text(editor, R.id.editNote));

        type(editor, R.id.editTitle, "Final");
        click(editor, R.id.btnSave);
        giveResult(editor, list);

        List<String> rows = rows(list);
        assertTrue(rows.contains("Final"));
        assertFalse(rows.contains("Draft"));
        // Editing keeps the created date, so the renamed entry is still three days old.
        assertEquals(daysAgo(3).get(Calendar.DAY_OF_MONTH), adapter(list).getItem(rows.indexOf("Final")).createdAt.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void deleteEntryAfterConfirm() throws Exception {
        write("Keep", daysAgo(2));
        write("Drop", daysAgo(5));
        ListActivity list = openList();
        ListView listView = list.findViewById(R.id.listView);

        int at = position(list, "Drop");
        // A long press asks for confirmation. Cancel keeps the entry; Confirm below removes it and
        // leaves the other entry.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, at, at);
        assertEquals(context.getString(R.string.list_cell_delete_message), text(list, R.id.txtCustomAlertMessage));
        click(list, R.id.btnCustomAlertCancel);
        assertTrue(rows(list).contains("Drop"));

        at = position(list, "Drop");
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, at, at);
        click(list, R.id.btnCustomAlertConfirm);
        assertFalse(rows(list).contains("Drop"));
        assertTrue(rows(list).contains("Keep"));
    }

    @Test
    public void scrollingLoadsEveryPageOnce() throws Exception {
        // Writes 40 entries dated 1 to 40 days ago. The first load shows 30 of them, counting only
        // rows that are not bracketed headers.
        for (int i = 1; i <= 40; i++) write("Entry " + i, daysAgo(i));
        ListActivity list = openList();
        ListView listView = list.findViewById(R.id.listView);
        assertEquals(30, rows(list).stream().filter(row -> !row.startsWith("[")).count());

        // Selecting the last row and laying the list out at 480x800 lets the scroll handling
        // request the next page. Each title must then appear exactly once, so no page is added
        // twice.
        listView.setSelection(adapter(list).getCount() - 1);
        listView.measure(0, 0);
        listView.layout(0, 0, 480, 800);
        Flow.idle();

        List<String> rows = rows(list);
        for (int i = 1; i <= 40; i++) {
            assertEquals("Entry " + i, 1, rows.stream().filter(("Entry " + i)::equals).count());
        }
    }

    @Test
    public void doubleBackClosesTheList() throws Exception {
        Activity main = launch(new Intent(context, MainActivity.class));
        ListActivity list = next(main);
        list.onBackPressed();
        assertEquals(context.getString(R.string.app_exit_one_more), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
        // The second back press finishes the list with result code 802, and main closes once it
        // receives that result.
        assertEquals(802, shadowOf(list).getResultCode());
        giveResult(list, main);
        assertTrue(main.isFinishing());

        // A list closed with no result intent closes the app too.
        main = launch(new Intent(context, MainActivity.class));
        list = next(main);
        list.finish();
        giveResult(list, main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sectionHeaders() {
        // today is set to 00:00:01 of the current day, since daysAgo already set the minute to 0,
        // and yesterday to 00:00:01 one day earlier. old is 40 days back, and yearBefore is one
        // year before old.
        Calendar today = daysAgo(0);
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.SECOND, 1);
        Calendar future = daysAgo(-2);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DATE, -1);
        Calendar old = daysAgo(40);
        Calendar yearBefore = (Calendar) old.clone();
        yearBefore.add(Calendar.YEAR, -1);

        // The entries are fed newest first to a bare adapter, which inserts the header rows.
        ArrayList<DiaryEntry> entries = new ArrayList<>();
        for (Calendar date : new Calendar[]{future, today, yesterday, old, yearBefore}) {
            DiaryEntry entry = new DiaryEntry();
            entry.title = "e";
            entry.createdAt = date;
            entries.add(entry);
        }
        DiaryListAdapter adapter = new DiaryListAdapter(context);
        adapter.addEntries(context, entries);

        List<String> headers = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).isHeader) headers.add(adapter.getItem(i).headerText);
        }
        // The expected list adds a month header where the month changes between neighbouring
        // entries. For example, on the 1st of a month yesterday lies in the previous month, so its
        // month header comes before the Yesterday header. old is 39 days before yesterday, more
        // than any month's length, so it always gets a month header, and so does yearBefore.
        List<String> expected = new ArrayList<>();
        expected.add(context.getString(R.string.DefaultText_This_Future));
        if (future.get(Calendar.MONTH) != today.get(Calendar.MONTH)) expected.add(monthHeader(today));
        expected.add(context.getString(R.string.list_cell_today));
        if (yesterday.get(Calendar.MONTH) != today.get(Calendar.MONTH)) expected.add(monthHeader(yesterday));
        expected.add(context.getString(R.string.DefaultText_Yesterday));
        expected.add(monthHeader(old));
        expected.add(monthHeader(yearBefore));
        assertEquals(expected, headers);
    }

    /**
     * Formats a month header as the year, a space, then PhrUtils.getMonthName for the 1-based
     * month; March 2021 passes 3.
     */
    private String monthHeader(Calendar date) {
        return date.get(Calendar.YEAR) + " " + PhrUtils.getMonthName(context, date.get(Calendar.MONTH) + 1);
    }

    @Test
    public void datePacking() {
        // March 5, 2021 at 14:07:09 packs into minValue 20210205 and maxValue 140709. The month
        // part is Calendar's zero-based MARCH, which is 2, written as 02, and toCalendar turns it
        // back into MARCH.
        Calendar date = Calendar.getInstance();
        date.set(2021, Calendar.MARCH, 5, 14, 7, 9);
        Position packed = PhrUtils.toDateRecord(date);
        assertEquals(20210205, packed.minValue);
        assertEquals(140709, packed.maxValue);

        Calendar back = PhrUtils.toCalendar(packed.minValue, packed.maxValue);
        assertEquals(Calendar.MARCH, back.get(Calendar.MONTH));
        assertEquals(5, back.get(Calendar.DAY_OF_MONTH));
        assertEquals(7, back.get(Calendar.MINUTE));
    }

    @Test
    public void entriesReadBackOnlyWithTheirKey() {
        // An entry read with its own key comes back decrypted. With a different 32-character key
        // the page is empty. With one entry stored, passing 1 in place of 0 returns null rather
        // than an empty list.
        write("Secret", daysAgo(1));
        EncKeyDbHelper db = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        ArrayList<DiaryEntry> read = db.diaryDatabase.getEntriesPage(db, 1, 0, 30, SharedKeyHolder.secretKey);
        assertEquals("Secret", read.get(0).title);
        assertEquals("note of Secret", read.get(0).note);

        ArrayList<DiaryEntry> wrongKey = db.diaryDatabase.getEntriesPage(db, 1, 0, 30, AccountService.makeSecretKey("abcdefghijklmnopabcdefghijklmnop"));
        assertTrue(wrongKey.isEmpty());
        assertNull(db.diaryDatabase.getEntriesPage(db, 1, 1, 30, SharedKeyHolder.secretKey));
    }
}
