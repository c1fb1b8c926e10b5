/*
 * Reads financial records from the encrypted MD_FinancialDB store, which keeps one table per year
 * named My_Diary_financial_no_ followed by the number. Each table operation opens its own
 * EncKeyDbHelper connection and closes it before returning. loadEntries makes sure the year's
 * table exists, then runs queryEntries. queryEntries decrypts each row's data blob with the given
 * key and IV, parses it as JSON into a FinancialEntry and sets the row index as its id. Rows that
 * cannot be read are left out rather than failing the load.
 */
package com.altelio.financial.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.altelio.financial.model.FinancialEntry;
import com.altelio.main.crypto.CipherUtil;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.storage.FileUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FinancialDatabase {

    public FinancialDatabase(Context context) {
        // Table 1 is created here; loadEntries creates the year's table it reads.
        createTable(context, 1);
    }

    /**
     * CREATE TABLE IF NOT EXISTS makes repeated calls harmless; a number of 1 gives
     * My_Diary_financial_no_1.
     */
    private void createTable(Context context, int tableNumber) {
        EncKeyDbHelper helper = new EncKeyDbHelper(context, "MD_FinancialDB");
        SQLiteDatabase db = helper.getWritableDatabase();
        // Locale.US keeps %d in ASCII digits, so the table name does not change with the device
        // locale.
        String sql = String.format(
                Locale.US, "CREATE TABLE IF NOT EXISTS My_Diary_financial_no_%d" +
                        "(_index INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "reg_date INT, " +
                        "reg_time INT, " +
                        "edit_date INT, " +
                        "edit_time INT, " +
                        "data BLOB );", tableNumber);
        db.execSQL(sql);
        db.close();
    }

    public ArrayList<FinancialEntry> loadEntries(Context context, String key, String iv, int year) {
        createTable(context, year);
        return queryEntries(context, "MD_FinancialDB", key, iv, year);
    }

    /**
     * Returns null only for a null context; otherwise it returns a list, which is empty when the
     * table has no readable rows.
     */
    public ArrayList<FinancialEntry> queryEntries(Context context, String databaseName, String key, String iv, int year) {
        if (context == null) {
            return null;
        }
        ArrayList<FinancialEntry> entries = new ArrayList<>();
        //get database
        SQLiteOpenHelper helper = new EncKeyDbHelper(context, databaseName);
        SQLiteDatabase db = helper.getReadableDatabase();
        //get cursor
        String queryFormat = "SELECT * FROM My_Diary_financial_no_%d";
        // Newest first: rows sort by reg_date descending, and rows with the same date by reg_time
        // descending.
        String query = String.format(Locale.US, queryFormat, year) + " ORDER BY reg_date DESC";
        String orderBy = ",reg_time DESC";
        String sql = query + orderBy;
        // No bind arguments are needed, because the only variable part of the SQL is the formatted
        // int.
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                //get data from cursor
                byte[] encoded = cursor.getBlob(cursor.getColumnIndex("data"));
                if (encoded == null) {
                    continue;
                }
                //decrypt data
                byte[] decoded = null;
                try {
                    // getBytes without a charset encodes the key and IV with the platform default
                    // encoding.
                    decoded = CipherUtil.decryptAesWithIv(key.getBytes(), iv.getBytes(), encoded);
                } catch (Exception e) {
                }
                if (decoded == null) {
                    continue;
                }
                //get json object
                JSONObject json = null;
                try {
                    json = new JSONObject(new String(decoded));
                } catch (JSONException e) {
                }
                if (json == null) {
                    continue;
                }
                //make entry
                FinancialEntry entry = new FinancialEntry();
                // The entry is added whether or not parsing succeeds; the result only changes the
                // debug log line.
                boolean valid = entry.parseJson(json);
                if(FileUtil.isDebuggable(context)){
                    Log.d("FDBM", "Financial_DBManager = " + (valid ? entry.id : "error!"));
                }

                // The row's primary key replaces whatever id the entry held.
                entry.id = cursor.getInt(cursor.getColumnIndex("_index"));
                int regDate = cursor.getInt(cursor.getColumnIndex("reg_date"));
                int regTime = cursor.getInt(cursor.getColumnIndex("reg_time"));
                PhrUtils.toCalendar(regDate, regTime);
                //add entry to list
                entries.add(entry);
            }
        }
        // Cursor, database and helper are closed in that order once all rows are read.
        cursor.close();
        db.close();
        helper.close();
        return entries;
    }

}
