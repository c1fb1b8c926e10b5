/*
 * Reads job records from the encrypted MY_JOB_LIST store. The constructor makes sure table 1
 * exists for both the job group table and the job list table. queryJobs then reads one job list
 * table, decrypts each row's data blob with the given key and IV, parses it as JSON and builds a
 * JobItem from it. Each operation opens its own helper connection and closes it when done, and
 * unreadable rows are dropped rather than ending the load.
 */
package com.altelio.joblist.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altelio.joblist.model.JobItem;
import com.altelio.main.crypto.CipherUtil;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.PhrUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JobListDatabase {

    public JobListDatabase(Context context) {
        // The group table keeps only an index and an encrypted blob, without the date and time
        // columns of the list table.
        createTable(context, 1, "CREATE TABLE IF NOT EXISTS My_Job_Group_List_Diary_no_%d" +
                "(_index INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "data BLOB );");
        createTable(context, 1, "CREATE TABLE IF NOT EXISTS My_JobList_Diary_no_%d" +
                "(_index INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "reg_date INT, " +
                "reg_time INT, " +
                "edit_date INT, " +
                "edit_time INT, " +
                "data BLOB );");
    }

    /**
     * The SQL must contain one %d for the table number; with 1, the list statement creates
     * My_JobList_Diary_no_1.
     */
    private void createTable(Context context, int tableNumber, String sql) {
        EncKeyDbHelper helper = new EncKeyDbHelper(context, "MY_JOB_LIST");
        SQLiteDatabase db = helper.getWritableDatabase();
        String sqlTxt = String.format(Locale.US, sql, tableNumber);
        db.execSQL(sqlTxt);
        db.close();
    }

    /**
     * Returns null only for a null context, otherwise a list that may be empty; only the
     * My_JobList_Diary table is read, not the group table.
     */
    public ArrayList<JobItem> queryJobs(Context context, String key, String iv, int tableNumber){
        if (context == null) {
            return null;
        }

        ArrayList<JobItem> items = new ArrayList<>();

        SQLiteOpenHelper helper = new EncKeyDbHelper(context, "MY_JOB_LIST");
        SQLiteDatabase db = helper.getReadableDatabase();
        String queryFormat = "SELECT * FROM My_JobList_Diary_no_%d";
        // Rows come back newest first by registration date, and by registration time within one
        // date.
        String query = String.format(Locale.US, queryFormat, tableNumber) + " ORDER BY reg_date DESC";
        String orderBy = ",reg_time DESC";
        String sql = query + orderBy;
        Cursor cursor = db.rawQuery(sql, null);

        if(cursor.getCount() > 0){
            while (cursor.moveToNext()){
                byte[] encoded = cursor.getBlob(cursor.getColumnIndex("data"));
                // A row is skipped when its blob is null, when decryption throws or returns null,
                // or when the bytes are not a JSON object.
                if (encoded == null) {
                    continue;
                }
                //decrypt data
                byte[] decoded = null;
                try {
                    // Key and IV are encoded as UTF-8, so the result does not depend on the
                    // platform default charset.
                    decoded = CipherUtil.decryptAesWithIv(key.getBytes(StandardCharsets.UTF_8), iv.getBytes(StandardCharsets.UTF_8), encoded);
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

                JobItem item = new JobItem();
                // The item is added whatever fromJson reports, and none of the row's columns are
                // stored in it.
                item.fromJson(json);

                cursor.getInt(cursor.getColumnIndex("_index"));
                int regDate = cursor.getInt(cursor.getColumnIndex("reg_date"));
                int regTime = cursor.getInt(cursor.getColumnIndex("reg_time"));
                int editDate = cursor.getInt(cursor.getColumnIndex("edit_date"));
                int editTime = cursor.getInt(cursor.getColumnIndex("edit_time"));
                PhrUtils.toCalendar(regDate, regTime);
                PhrUtils.toCalendar(editDate, editTime);

                items.add(item);
            }
        }

        // Cursor, database and helper are closed in that order after the last row.
        cursor.close();
        db.close();
        helper.close();
        return items;
    }

}
