/*
 * Stores diary entries and alarms in SQLite through an EncKeyDbHelper. Entries live in numbered
 * tables named My_Diary_no_<n>, where each row keeps the entry as AES-encrypted JSON in the data
 * column plus integer date and time columns used for filtering and sorting; alarms live in one
 * unencrypted table. Writers turn a DiaryEntry into JSON, encrypt it with the caller's key and
 * pack ciphertext, IV and IV length into one blob. Readers go through readEntries, which undoes
 * that packing according to the row's encrypt_ver. Each method opens its own connection, and
 * several entry methods create the table first so a new table number works on first use.
 */
package com.altelio.mydiary.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.altelio.main.crypto.CipherUtil;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.DebugLog;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.model.DiaryDate;
import com.altelio.mydiary.model.DiaryEntry;
import com.altelio.mydiary.model.Position;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryDatabase{

    /**
     * Carries one table number found by getTables. tableNumber stays 0 when no number can be read
     * from the name. As an inner, non-static class, each instance belongs to a DiaryDatabase.
     */
    public class DiaryTable {
        public int tableNumber;

        public DiaryTable() {
            tableNumber = 0;
        }
    }

    /**
     * Helper used by the constructor and the alarm methods. Entry methods take their own helper as
     * a parameter instead.
     */
    private EncKeyDbHelper database;

    /**
     * Ensures table 1 and the alarm table exist, then upgrades table 1 if it lacks the encrypt_ver
     * column. Each create call opens and closes its own connection before the migration opens
     * another one.
     */
    public DiaryDatabase(EncKeyDbHelper database) {
        this.database = database;

        createDiaryTable(database, 1);
        createAlarmTable(database);

        SQLiteDatabase sqLiteDatabase = database.getWritableDatabase();
        migrateEncryptVersion(sqLiteDatabase);

        sqLiteDatabase.close();
    }

    /**
     * Returns null, not an empty list, for a null or empty cursor, so callers get null when
     * nothing matched. A row is skipped silently when its blob is missing, fails to decrypt or is
     * not valid JSON, so the list can be shorter than the cursor.
     */
    private ArrayList<DiaryEntry> readEntries(Cursor cursor, SecretKey key) {
        if (cursor == null) return null;
        if (cursor.getCount() < 1) return null;

        ArrayList<DiaryEntry> result = new ArrayList<>();
        while(cursor.moveToNext())
        {
            int encryptVer = 0;
            byte[] blob;
            int verIndex = 0;
            verIndex = cursor.getColumnIndex("encrypt_ver");
            // Tables without encrypt_ver leave the version at 0, which sends the row down the
            // legacy decryption path.
            if (verIndex >= 0) encryptVer = cursor.getInt(cursor.getColumnIndex("encrypt_ver"));
            blob = cursor.getBlob(cursor.getColumnIndex("data"));
            if (blob == null) continue;

            // version 1 blobs are laid out as [ciphertext][iv][iv length]
            byte[] decryptedBlob = null;
            try {
                if (encryptVer == 1) {
                    // Example: a 45-byte blob ending in 12 gives ivLen 12 and encLen 45 - 12 - 1 =
                    // 32, so bytes 0-31 are ciphertext and bytes 32-43 are the IV. The length is
                    // read as a signed byte, so it must stay below 128.
                    byte ivLen = blob[blob.length - 1];
                    int encLen = blob.length - ivLen - 1;
                    byte[] iv = new byte[ivLen];
                    byte[] enc = new byte[encLen];
                    System.arraycopy(blob, blob.length - ivLen - 1, iv, 0, ivLen);
                    System.arraycopy(blob, 0, enc, 0, encLen);
                    decryptedBlob = CipherUtil.decryptAesWithKey(key, iv, enc);
                }
                else {
                    // Any other version is decrypted with a key and IV fixed in the code instead
                    // of the caller's key.
                    decryptedBlob = CipherUtil.decryptAesWithIv("12345678901234567890123456789012".getBytes(StandardCharsets.UTF_8), "1234567890123456".getBytes(StandardCharsets.UTF_8), blob);
                }
            }
            catch(Exception ex) {
                decryptedBlob = null;
            }
            if (decryptedBlob == null) continue;

            JSONObject jData = null;
            try {
                jData = new JSONObject(new String(decryptedBlob));
            }
            catch(JSONException jex) {
                jData = null;
            }
            if (jData == null) continue;
            DiaryEntry item = new DiaryEntry();
            item.fromJson(jData);

            // _index becomes entryId, which updateEntry later uses to address the same row.
            item.entryId = cursor.getInt(cursor.getColumnIndex("_index"));
            int year = cursor.getInt(cursor.getColumnIndex("reg_date"));
            int time = cursor.getInt(cursor.getColumnIndex("reg_time"));
            int editYear = cursor.getInt(cursor.getColumnIndex("edit_date"));
            int editTime = cursor.getInt(cursor.getColumnIndex("edit_time"));

            // The reg_* columns become createdAt and the edit_* columns become modifiedAt, each
            // built from a date value and a time value.
            item.createdAt = PhrUtils.toCalendar(year, time);
            item.modifiedAt = PhrUtils.toCalendar(editYear, editTime);

            result.add(item);
        }

        return result;
    }

    /**
     * Shared runner for the filtered getters. It rejects a null helper and a null or empty query,
     * and afterwards closes the cursor, the connection and the helper itself.
     */
    private ArrayList<DiaryEntry> queryEntries(EncKeyDbHelper encKeyDbHelper, String query, SecretKey key) {
        if (encKeyDbHelper == null) return null;
        if (query == null) return null;
        if (query.length() < 1) return null;

        DebugLog.logDebug("DBManager", query);

        SQLiteDatabase sqLiteDatabase = encKeyDbHelper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery(query, null);
        ArrayList<DiaryEntry> result = readEntries(cursor, key);

        cursor.close();
        sqLiteDatabase.close();
        encKeyDbHelper.close();

        return result;
    }

    /**
     * Alarm rows hold hour, minute, an enabled flag and two texts without encryption. IF NOT
     * EXISTS makes repeated calls harmless.
     */
    private void createAlarmTable(EncKeyDbHelper encKeyDbHelper) {
        SQLiteDatabase db = encKeyDbHelper.getWritableDatabase();

        String query = "CREATE TABLE IF NOT EXISTS My_Diary_alarm_table(_index"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "alarm_hour INT, "
                + "alarm_minute INT, "
                + "alarm_enable INT, "
                + "alarm_title TEXT, "
                + "alarm_note TEXT );";

        db.execSQL(query);

        db.close();
    }

    /**
     * For example, tableNo 3 creates My_Diary_no_3. Because of IF NOT EXISTS, callers can run it
     * before every access.
     */
    private void createDiaryTable(EncKeyDbHelper encKeyDbHelper, int tableNo) {
        SQLiteDatabase db = encKeyDbHelper.getWritableDatabase();

        String query = String.format(Locale.US, "CREATE TABLE IF NOT EXISTS My_Diary_no_%d(_index"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "reg_date INT, "
                + "reg_time INT, "
                + "edit_date INT, "
                + "edit_time INT, "
                + "data BLOB, "
                + "encrypt_ver INT "
                + ");", tableNo);

        db.execSQL(query);

        db.close();
    }

    private boolean hasColumn(SQLiteDatabase db, String table_name, String column_name) {
        if (db == null) return false;
        boolean result = false;

        String query = "PRAGMA table_info(" + table_name + ")";
        Cursor cursor = db.rawQuery(query, null);
        cursor.moveToFirst();
        do {
            String name = cursor.getString(1);
            if (name.equals(column_name)) result = true;
        }
        while(cursor.moveToNext());

        cursor.close();

        return result;
    }

    /**
     * Only table 1 is checked. Adding the column and setting it to 0 marks every existing row as
     * version 0, so readEntries takes the fixed-key path for them. Once the column exists, the
     * method returns at the check.
     */
    private void migrateEncryptVersion(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase == null) return;

        int tableNo = 1;

        String table_name = "My_Diary_no_" + tableNo;
        String column_name = "encrypt_ver";
        if (hasColumn(sqLiteDatabase, table_name, column_name)) return;

        String create_query = String.format(Locale.US, "ALTER TABLE My_Diary_no_%d add encrypt_ver INT;", tableNo);
        String update_query = String.format(Locale.US, "UPDATE My_Diary_no_%d set encrypt_ver=0;", tableNo);

        sqLiteDatabase.execSQL(create_query);
        sqLiteDatabase.execSQL(update_query);

        return;
    }

    public boolean insertAlarm(int hour, int minute, boolean enabled, String title, String note) {
        if (database == null) return false;

        SQLiteDatabase db = database.getWritableDatabase();

        ContentValues vals = new ContentValues();
        vals.put("alarm_hour", hour);
        vals.put("alarm_minute", minute);
        // Enabled is stored as 1 and disabled as 2; getAlarms treats only 1 as enabled.
        vals.put("alarm_enable", enabled? 1 : 2);
        vals.put("alarm_title", title);
        vals.put("alarm_note", note);
        long result = db.insert("My_Diary_alarm_table", null, vals);

        db.close();

        // SQLiteDatabase.insert returns -1 on failure, so any non-negative row id counts as
        // success.
        return result >= 0;
    }

    /**
     * Returns false before touching the database when the JSON is null, or when encryption returns
     * nothing or throws. The stored row is always marked as encryption version 1.
     */
    public boolean insertEntry(EncKeyDbHelper encKeyDbHelper, final DiaryEntry entry, int tableNo, SecretKey key) {
        if (encKeyDbHelper == null) return false;
        if (entry == null) return false;

        JSONObject json = entry.toJson();
        if (json == null) return false;

        byte[] encBlob = null;
        byte[] plainData = json.toString().getBytes(StandardCharsets.UTF_8);
        try {
            CipherUtil.EncryptedData encrypted = CipherUtil.encryptAes(key, plainData);
            if (encrypted != null && encrypted.iv != null && encrypted.data != null) {
                // The blob is ciphertext + IV + 1 byte long, for example 32 + 12 + 1 = 45. The
                // last byte holds the IV length, as readEntries expects.
                encBlob = new byte[encrypted.data.length + encrypted.iv.length + 1];
                System.arraycopy(encrypted.data, 0, encBlob, 0, encrypted.data.length);
                System.arraycopy(encrypted.iv, 0, encBlob, encrypted.data.length, encrypted.iv.length);
                encBlob[encrypted.data.length + encrypted.iv.length] = (byte)encrypted.iv.length;
            }
        }
        catch(Exception ex) {
            encBlob = null;
        }
        if (encBlob == null) return false;

        // toDateRecord splits each Calendar into a date value (minValue) and a time value
        // (maxValue), which fill the four integer columns.
        Position regDates = PhrUtils.toDateRecord(entry.createdAt);
        Position modDates = PhrUtils.toDateRecord(entry.modifiedAt);

        int reg_date = regDates.minValue;
        int reg_time = regDates.maxValue;
        int mod_date = modDates.minValue;
        int mod_time = modDates.maxValue;

        createDiaryTable(encKeyDbHelper, tableNo);

        String tableName = String.format(Locale.US, "My_Diary_no_%d", tableNo);
        // save data having tableNo to table
        SQLiteDatabase db = encKeyDbHelper.getWritableDatabase();

        ContentValues vals = new ContentValues();
        vals.put("data", encBlob);
        vals.put("reg_date", reg_date);
        vals.put("reg_time", reg_time);
        vals.put("edit_date", mod_date);
        vals.put("edit_time", mod_time);
        // Version 1 tells readEntries to decrypt with the caller's key and the IV stored inside
        // the blob.
        vals.put("encrypt_ver", 1);
        long result = db.insert(tableName, null, vals);

        db.close();

        return result >= 0;
    }

    /**
     * Returns true once the list is non-empty. Each entry is inserted by insertEntry through its
     * own connection, and a failure for any single entry is not reported.
     */
    public boolean insertEntries(EncKeyDbHelper encKeyDbHelper, ArrayList<DiaryEntry> entries, int tableNo, SecretKey key) {
        if (entries == null) return false;
        if (entries.size() < 1) return false;

        createDiaryTable(encKeyDbHelper, tableNo);

        SQLiteDatabase db = encKeyDbHelper.getWritableDatabase();

        for(DiaryEntry item : entries) {
            insertEntry(encKeyDbHelper, item, tableNo, key);
        }

        db.close();

        return true;
    }

    /**
     * Deletes by _index, with the index passed as a bound argument. Does nothing when the helper
     * is missing.
     */
    public void deleteAlarm(int index) {
        if (database == null) return;

        String tableName = "My_Diary_alarm_table";
        String whereClause = "_index= ?";
        String whereArgs = String.format(Locale.US, "%d", index);
        SQLiteDatabase db = database.getWritableDatabase();
        db.delete(tableName, whereClause, new String[]{whereArgs});
        db.close();
    }

    /**
     * Returns true whenever the helper is non-null, whether or not a row with that index existed.
     */
    public boolean deleteEntry(EncKeyDbHelper encKeyDbHelper, int index, int tableNo) {
        if (encKeyDbHelper == null) return false;

        createDiaryTable(encKeyDbHelper, tableNo);

        String tableName = String.format(Locale.US, "My_Diary_no_%d", tableNo);
        String whereClause = "_index= ?";
        String whereArgs = String.format(Locale.US, "%d", index);
        SQLiteDatabase db = encKeyDbHelper.getWritableDatabase();
        db.delete(tableName, whereClause, new String[]{whereArgs});

        db.close();

        return true;
    }

    /**
     * Reuses DiaryDate to carry alarms: year holds the row index, month the hour, day the minute,
     * selected the enabled flag, label the title and path the note. Rows come sorted by hour, then
     * minute, and an empty table gives an empty list rather than null.
     */
    public ArrayList<DiaryDate> getAlarms() {
        if (database == null) return null;

        SQLiteDatabase db = database.getReadableDatabase();
        ArrayList<DiaryDate> result = new ArrayList<>();
        String query = "SELECT * FROM My_Diary_alarm_table";
        query += " ORDER BY alarm_hour ASC";
        query += ",alarm_minute ASC";

        Cursor cursor = db.rawQuery(query, null);
        if(cursor == null) return result;
        if(cursor.getCount() < 1) {
            cursor.close();
            db.close();
            return result;
        }

        while(cursor.moveToNext())
        {
            DiaryDate item = new DiaryDate();
            item.year = cursor.getInt(cursor.getColumnIndex("_index"));
            item.month = cursor.getInt(cursor.getColumnIndex("alarm_hour"));
            item.day = cursor.getInt(cursor.getColumnIndex("alarm_minute"));
            item.selected = cursor.getInt(cursor.getColumnIndex("alarm_enable")) == 1;
            item.label = cursor.getString(cursor.getColumnIndex("alarm_title"));
            item.path = cursor.getString(cursor.getColumnIndex("alarm_note"));

            result.add(item);
        }

        cursor.close();

        db.close();

        return result;
    }

    /**
     * month goes straight into Calendar.MONTH, which java.util.Calendar counts from 0. Only the
     * date part of the record is compared, so every entry registered on that day is returned
     * whatever its time.
     */
    public ArrayList<DiaryEntry> getEntriesByDate(EncKeyDbHelper encKeyDbHelper, int year, int month, int day, int tableNo, SecretKey key) {
        if (encKeyDbHelper == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        int reg_date = PhrUtils.toDateRecord(calendar).minValue;

        createDiaryTable(encKeyDbHelper, tableNo);

        String query = String.format(Locale.US, "SELECT * FROM My_Diary_no_%d", tableNo);
        query += String.format(Locale.US, " WHERE reg_date=%d", reg_date);

        return queryEntries(encKeyDbHelper, query, key);
    }

    public ArrayList<DiaryEntry> getEntriesByMonthDay(EncKeyDbHelper encKeyDbHelper, int month, int day, int tableNo, SecretKey key) {
        if (encKeyDbHelper == null) return null;

        createDiaryTable(encKeyDbHelper, tableNo);

        // Builds a four-digit month-day string, for example month 3, day 7 gives 307 and then
        // "0307". The query compares it with reg_date from character 5 on, which is the month and
        // day when reg_date is an eight-digit year*10000 + month*100 + day value, as
        // getEntriesByMonth assumes.
        int value = month * 100 + day;
        String valueString = String.format(Locale.US, "%d", value);
        while (valueString.length() < 4) {
            valueString = "0" + valueString;
        }

        String query = String.format(Locale.US, "SELECT * FROM My_Diary_no_%d WHERE SUBSTR(reg_date, 5, 8) = '" + valueString + "'",tableNo);

        DebugLog.logDebug("DBManager", query);

        return queryEntries(encKeyDbHelper, query, key);
    }

    /**
     * Returns every row, newest first by date and then by time. It does not create the table
     * first, and it closes the helper afterwards.
     */
    public ArrayList<DiaryEntry> getAllEntries(EncKeyDbHelper encKeyDbHelper, int tableNo, SecretKey key) {
        if (encKeyDbHelper == null) return null;

        SQLiteDatabase db = encKeyDbHelper.getReadableDatabase();

        String query = String.format(Locale.US, "SELECT * FROM My_Diary_no_%d", tableNo);
        query += " ORDER BY reg_date DESC";
        query += ",reg_time DESC";

        Cursor cursor = db.rawQuery(query, null);

        ArrayList<DiaryEntry> result = readEntries(cursor, key);

        cursor.close();
        db.close();
        encKeyDbHelper.close();

        return result;
    }

    /**
     * pageNo counts from 0: pageNo 2 with pageLength 10 gives LIMIT 10 OFFSET 20, which is rows
     * 21-30 in newest-first order.
     */
    public ArrayList<DiaryEntry> getEntriesPage(EncKeyDbHelper encKeyDbHelper, int tableNo, int pageNo, int pageLength, SecretKey key) {
        if (encKeyDbHelper == null) return null;

        SQLiteDatabase db = encKeyDbHelper.getReadableDatabase();

        String query = String.format(Locale.US, "SELECT * FROM My_Diary_no_%d", tableNo);
        query += " ORDER BY reg_date DESC";
        query += ",reg_time DESC";
        query += " LIMIT " + pageLength + " OFFSET " + pageNo * pageLength;

        Cursor cursor = db.rawQuery(query, null);

        ArrayList<DiaryEntry> result = readEntries(cursor, key);

        cursor.close();
        db.close();
        encKeyDbHelper.close();

        return result;
    }

    public ArrayList<DiaryEntry> getEntriesByMonth(EncKeyDbHelper encKeyDbHelper, int year, int month, int tableNo, SecretKey key)
    {
        if (encKeyDbHelper == null) return null;

        int monthStart,monthEnd,y;
        // The range covers day numbers 0 to 32 of the month. For month 5 it runs from year*10000 +
        // 500 to year*10000 + 532, with both ends included by BETWEEN.
        monthStart = month * 100;
        monthEnd = month * 100 + 32;
        y = year * 10000;

        createDiaryTable(encKeyDbHelper, tableNo);

        String query = String.format(Locale.US, "SELECT * FROM My_Diary_no_%d", tableNo);
        query += String.format(Locale.US, " WHERE reg_date BETWEEN  %d AND %d", monthStart + y, monthEnd + y);

        return queryEntries(encKeyDbHelper, query, key);
    }

    /**
     * Lists tables and views from sqlite_master plus the temporary ones, keeping only names that
     * start with My_Diary_no_. The number after the last underscore is read, so My_Diary_no_3
     * gives 3. This method closes the cursor but not the connection.
     */
    public ArrayList<DiaryTable> getTables(EncKeyDbHelper encKeyDbHelper) {
        if (encKeyDbHelper == null) return null;

        SQLiteDatabase db = encKeyDbHelper.getReadableDatabase();
        ArrayList<DiaryTable> result = new ArrayList<>();
        String query = "SELECT name FROM sqlite_master WHERE type IN ('table', 'view') AND name NOT LIKE 'sqlite_%' "
                + "UNION ALL "
                + "SELECT name FROM sqlite_temp_master "
                + "WHERE type IN ('table', 'view') "
                + "ORDER BY 1;";

        Cursor cursor = db.rawQuery(query, null);
        if(cursor.getCount() > 0){
            while(cursor.moveToNext())
            {
                String name = cursor.getString(0);
                if (!PhrUtils.isEmpty(name)) {
                    if (name.startsWith("My_Diary_no_")) {
                        DiaryTable item = new DiaryTable();
                        int start_idx = name.lastIndexOf("_");
                        if (name.length() > start_idx) {
                            String no = name.substring(start_idx + 1);
                            if (!PhrUtils.isEmpty(no)) {
                                item.tableNumber = Integer.parseInt(no);
                            }
                        }

                        result.add(item);
                    }
                }
            }
        }

        cursor.close();

        return result;
    }

    public boolean updateAlarm(int index, int hour, int minute, boolean enabled, String title, String note)
    {
        if (database == null) return false;
        // Negative indexes are rejected before any connection is opened.
        if (index < 0) return false;

        SQLiteDatabase db = database.getWritableDatabase();

        String tableName = "My_Diary_alarm_table";
        ContentValues vals = new ContentValues();
        vals.put("alarm_hour", hour);
        vals.put("alarm_minute", minute);
        vals.put("alarm_enable", enabled ? 1 : 2);
        vals.put("alarm_title", title);
        vals.put("alarm_note", note);

        // The row is picked by the index written directly into the where clause.
        long result = db.update(tableName, vals, "_index=" + index, null);
        db.close();

        return result >= 0;
    }

    /**
     * Re-encrypts and rewrites the whole row addressed by entry.entryId, which readEntries set
     * from _index. Returns true only when at least one row changed, so an id missing from the
     * table gives false.
     */
    public boolean updateEntry(EncKeyDbHelper encKeyDbHelper, final DiaryEntry entry, int tableNo, SecretKey key)
    {
        if (encKeyDbHelper == null) return false;
        if (entry == null) return false;

        JSONObject json = entry.toJson();
        if (json == null) return false;

        byte[] encBlob = null;
        byte[] plainData = json.toString().getBytes(StandardCharsets.UTF_8);
        try {
            CipherUtil.EncryptedData encrypted = CipherUtil.encryptAes(key, plainData);
            if (encrypted != null && encrypted.iv != null && encrypted.data != null) {
                encBlob = new byte[encrypted.data.length + encrypted.iv.length + 1];
                System.arraycopy(encrypted.data, 0, encBlob, 0, encrypted.data.length);
                System.arraycopy(encrypted.iv, 0, encBlob, encrypted.data.length, encrypted.iv.length);
                encBlob[encrypted.data.length + encrypted.iv.length] = (byte)encrypted.iv.length;
            }
        }
        catch(Exception ex) {
            encBlob = null;
        }
        if (encBlob == null) return false;

        Position regDates = PhrUtils.toDateRecord(entry.createdAt);
        Position modDates = PhrUtils.toDateRecord(entry.modifiedAt);

        int reg_date = regDates.minValue;
        int reg_time = regDates.maxValue;
        int mod_date = modDates.minValue;
        int mod_time = modDates.maxValue;

        createDiaryTable(encKeyDbHelper, tableNo);

        String tableName = String.format(Locale.US, "My_Diary_no_%d", tableNo);
        // save data having tableNo to table
        SQLiteDatabase db = encKeyDbHelper.getWritableDatabase();

        ContentValues vals = new ContentValues();
        vals.put("data", encBlob);
        vals.put("reg_date", reg_date);
        vals.put("reg_time", reg_time);
        vals.put("edit_date", mod_date);
        vals.put("edit_time", mod_time);
        vals.put("encrypt_ver", 1);
        int rows = db.update(tableName, vals, "_index=" + entry.entryId, null);

        db.close();

        return rows > 0;
    }
}
