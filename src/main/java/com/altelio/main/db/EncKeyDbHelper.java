/*
 * Stores encryption keys as text by id in the ENC_TABLE table of the given database file; saveKey
 * adds rows and getKey reads them back, each opening and closing its own database connection. An
 * upgrade from version 1 creates the table.
 */
package com.altelio.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altelio.mydiary.database.DiaryDatabase;

/**
 * Title:EncKeyDbHelper
 * Explain:暗号キーDB ヘルパー
 */
public class EncKeyDbHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 2;

    public DiaryDatabase diaryDatabase = new DiaryDatabase(this);

    public EncKeyDbHelper(Context context, String fileName) {
        super(context, fileName, null, DATABASE_VERSION);
    }

    private void createTable(SQLiteDatabase db){
        if(db == null){
            return;
        }

        db.execSQL("CREATE TABLE IF NOT EXISTS ENC_TABLE(id TEXT, enc_key TEXT);");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //テーブル作成
        db.execSQL("CREATE TABLE IF NOT EXISTS ENC_TABLE(id TEXT, enc_key TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade from version 1 acts; IF NOT EXISTS makes the create harmless when the
        // table already exists, and any failure is printed and swallowed.
        if(oldVersion == 1){
            try{
                createTable(db);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    public String getKey(String id){
        if(id == null || id.length() < 1){
            return null;
        }

        String key = null;

        SQLiteDatabase db = this.getReadableDatabase();

        //クエリ
        String sql = "SELECT * FROM ENC_TABLE WHERE id= ?";
        Cursor cursor = db.rawQuery(sql, new String[]{id});

        //処理
        while(cursor.moveToNext()){
            key = cursor.getString(cursor.getColumnIndex("enc_key"));
        }

        cursor.close();
        db.close();

        return key;
    }

    public void saveKey(String id, String key){
        if(id == null || id.length() < 1){
            return;
        }
        // Null keys are ignored, while an empty string is stored.
        if(key == null){ //空は許可
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        //暗号キーをセット
        cv.put("id", id);
        cv.put("enc_key", key);

        //値をセット
        db.insert("ENC_TABLE", null, cv);

        db.close();

    }
}
