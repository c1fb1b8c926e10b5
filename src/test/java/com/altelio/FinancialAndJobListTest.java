/*
 * Writes encrypted rows straight into the SQLite tables that the financial and job list screens
 * read, then starts each screen with a launcher intent and compares each list row's visible text.
 * `write` creates the table if needed and stores the text AES/CBC/PKCS5Padding-encrypted. The
 * `money` and `job` helpers supply the database name, table name and JSON shape. The tests cover
 * year filtering, newest-first order, and which undecryptable, non-JSON or incomplete rows are
 * dropped or shown.
 */
package com.altelio;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;

import com.altelio.financial.FinancialListActivity;
import com.altelio.joblist.JopListActivity;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The financial and job lists, started as the launcher starts them, over rows a test writes. */
@RunWith(RobolectricTestRunner.class)
public class FinancialAndJobListTest {

    /**
     * The same text that AccountService builds the diary key from, so the screens can decrypt
     * these rows.
     */
    private static final String KEY = "12345678901234567890123456789012";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Financial rows live in one table per year, so "this year" is taken from the clock when the
     * test runs.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);

    /** Writes a row: the text AES/CBC-encrypted with the key and the app's fixed iv. */
    private void write(String database, String table, int date, int time, String text, String key) throws Exception {
        SQLiteDatabase db = new EncKeyDbHelper(context, database).getWritableDatabase();
        // IF NOT EXISTS lets repeated writes in one test share the table instead of failing on the
        // second create.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + "(_index INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "reg_date INT, reg_time INT, edit_date INT, edit_time INT, data BLOB);");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 32-byte key text gives AES-256, and the 16-byte iv text fills exactly one AES block.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec("1234567890123456".getBytes()));
        ContentValues row = new ContentValues();
        // Dates are written as year*10000 + month*100 + day, for example 20240301 for 1 March
        // 2024.
        row.put("reg_date", date);
        row.put("reg_time", time);
        row.put("edit_date", date);
        row.put("edit_time", time);
        row.put("data", cipher.doFinal(text.getBytes()));
        db.insert(table, null, row);
        db.close();
    }

    private void money(int year, int date, int time, String json) throws Exception {
        // The year chooses the table suffix, so a row written for last year never reaches this
        // year's table.
        write("MD_FinancialDB", "My_Diary_financial_no_" + year, date, time, json, KEY);
    }

    private void job(int date, int time, String json) throws Exception {
        write("MY_JOB_LIST", "My_JobList_Diary_no_1", date, time, json, KEY);
    }

    private static String money(String title, String amount) {
        // The amount is spliced in as a bare JSON number, which the list shows as a double: "12"
        // appears as "12.0".
        return "{\"Title\":\"" + title + "\",\"Message\":\"note\",\"KEY_STRING\":" + amount + ",\"payment\":1}";
    }

    private static String job(String title) {
        return "{\"Title\":\"" + title + "\",\"Note\":\"\",\"Class\":1,\"GroupIndex\":0,\"FavoriteType\":0,\"CheckType\":0,\"Visible\":true}";
    }

    /** Starts the screen as the launcher does; returns each list row's shown text. */
    private List<String> open(Class<? extends Activity> screen) throws Exception {
        // `Flow.launch` runs AsyncTasks inline and idles the main looper, so the list is filled
        // before it is read.
        Activity activity = Flow.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, screen.getName()));
        ViewGroup list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            LaunchAppTest.collectText(list.getChildAt(i), texts);
            // Joins a row's visible texts with spaces, giving for example "Rent 700.5".
            rows.add(String.join(" ", texts));
        }
        return rows;
    }

    @Test
    public void financialListShowsThisYearNewestFirst() throws Exception {
        money(year - 1, (year - 1) * 10000 + 1231, 120000, money("Last year", "5"));
        // Only last year's table has a row, so this year's list is empty.
        assertEquals(Arrays.asList(), open(FinancialListActivity.class));

        money(year, year * 10000 + 101, 90000, money("Rent", "700.5"));
        money(year, year * 10000 + 301, 100000, money("Lunch", "12"));
        money(year, year * 10000 + 301, 80000, money("Coffee", "3.25"));
        // Newest first by date, then by time within a day: 1 March at 100000 comes before 1 March
        // at 80000, then 1 January.
        assertEquals(Arrays.asList("Lunch 12.0", "Coffee 3.25", "Rent 700.5"), open(FinancialListActivity.class));
    }

    @Test
    public void jobListShowsTitles() throws Exception {
        job(20240101, 90000, job("Write report"));
        job(20240301, 90000, job("Call client"));
        // The job list is newest first too, so the March title comes before the January one.
        assertEquals(Arrays.asList("Call client", "Write report"), open(JopListActivity.class));
    }

    @Test
    public void badRowsSkippedPartlyParsedRowsShown() throws Exception {
        int date = year * 10000 + 101;
        money(year, date, 50000, money("Fine", "1"));
        // Encrypted under another 32-character key, this row is dropped rather than shown as
        // garbage.
        write("MD_FinancialDB", "My_Diary_financial_no_" + year, date, 40000, money("Other key", "1"), "abcdefghijklmnopqrstuvwxyz012345");
        money(year, date, 30000, "not json");
        money(year, date, 20000, "{\"Title\":\"No payment\",\"Message\":\"\",\"KEY_STRING\":2}");
        money(year, date, 10000, "{\"Title\":\"No amount\",\"Message\":\"\"}");
        // The non-JSON row is dropped; a missing payment still shows the amount, and a missing
        // amount shows -1.0.
        assertEquals(Arrays.asList("Fine 1.0", "No payment 2.0", "No amount -1.0"), open(FinancialListActivity.class));

        job(date, 30000, job("Fine"));
        write("MY_JOB_LIST", "My_JobList_Diary_no_1", date, 20000, job("Other key"), "abcdefghijklmnopqrstuvwxyz012345");
        job(date, 10000, "not json");
        job(date, 5000, "{\"Title\":\"No flags\",\"Note\":\"\"}");
        // Of the job rows, only the wrong-key row and the non-JSON row are dropped; a row without
        // flags still shows its title.
        assertEquals(Arrays.asList("Fine", "No flags"), open(JopListActivity.class));
    }
}
