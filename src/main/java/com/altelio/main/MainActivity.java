/*
 * Acts as the entry screen: onCreate picks the first screen from the stored credentials, and
 * onActivityResult routes each returning screen to the next one. Login paths set the static
 * SharedKeyHolder.secretKey before the list screen opens. The codes 802, 808 and 809 serve both as
 * request codes and as the page numbers a result may ask for, so each opened screen reports back
 * through the same method. A result without data, a failed login or a page number below 1 finishes
 * this activity.
 */
package com.altelio.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altelio.calendar.CalendarActivity;
import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.login.UserLogin3_Activity;
import com.altelio.main.phr_util.DebugLog;
import com.altelio.main.phr_util.PHR_Notification;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.ListActivity;
import com.altelio.mydiary.R;
import com.altelio.shortview.ShortViewActivity;

import common.security.account.AccountService;
import com.altelio.mydiary.database.DatabaseNames;
import common.security.account.ListColors;

import java.util.Calendar;

import javax.crypto.spec.SecretKeySpec;

/**
 * メインアクティビティ
 */
public class MainActivity extends AppCompatActivity {

    private void initDefaults(){
        FileUtil.debugLog(this, "MA", FileUtil.getAppName(this));
    }

    /**
     * データロード
     */
    private void initData(){
        // Runs ahead of the login decision in onCreate, which then queries ListColors.hasPassword.
        ListColors.initialize(this); //初期化
    }

    private void clearState(){
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DebugLog.setDebugMode(this, false);

        //ツールの設定
        initDefaults();

        //データ設定
        initData();

        // A key stored in the encryption-key database leads to full user login (result 811);
        // otherwise a simple password leads to PIN entry (result 807); with neither, a fixed key
        // is installed and the list opens on today's date.
        boolean isPinSet = AccountService.hasStoredKey(new EncKeyDbHelper(this, DatabaseNames.getDatabaseName()));
        if(isPinSet){
            openUserLogin();
        }else{
            if(ListColors.hasPassword(this)){
                openSimpleLogin();
            }else{
                // The same fixed key is installed after a successful PIN entry, so the unprotected
                // and PIN-protected paths share one key.
                SharedKeyHolder.secretKey = AccountService.makeSecretKey("12345678901234567890123456789012");
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH is zero-based, so January is passed on as 0.
                openList(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), false);
            }
        }

        // Runs on every creation, whichever screen was opened.
        scheduleNotification();
    }

    private void scheduleNotification() {
        // From API 33 posting notifications needs a runtime grant; the request is asynchronous,
        // and scheduling below goes ahead without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 812);
        }
        PHR_Notification.cancelNotification(this);
        Calendar calendar = Calendar.getInstance();
        // Moves the time to the next whole minute: at 10:59:30 the minute becomes 60, which the
        // lenient default Calendar rolls over to 11:00:00. Milliseconds are left as they were.
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE) + 1,
                0);

        //1分後に実行.
        PHR_Notification.scheduleNotification(this, calendar);
    }

    private void openUserLogin(){ //ユーザログイン画面表示

        // The login screen receives the database file path, and the key it unlocks comes back in
        // the 811 result.
        String dbFilePath = FileUtil.getDatabaseFilePath(this, DatabaseNames.getDatabaseName());

        Intent intent = new Intent(this, UserLogin3_Activity.class);
        intent.putExtra("ul3_login_type", 103);
        intent.putExtra("ul3_login_file_path", dbFilePath);
        intent.putExtra("ul3_use_fingerprint", false);
        startActivityForResult(intent, 811);
    }

    /**
     * リスト画面を表示
     */
    private void openList(int year, int month, int date, boolean newEntry){
        clearState();

        Intent intent = new Intent(this, ListActivity.class);
        // Year, zero-based month and day are passed through unchanged, including the -1 values set
        // after a 802 result.
        intent.putExtra("list_year", year);
        intent.putExtra("list_month", month);
        intent.putExtra("list_day", date);
        intent.putExtra("list_make_new_entry", newEntry);
        startActivityForResult(intent, 802);
    }

     /**
     * カレンダー画面を表示
     */
    private void openCalendar(){
        Intent intent = new Intent(this, CalendarActivity.class);
        startActivityForResult(intent, 808);
    }

    /**
     * 簡易画面を表示
     */
    private void openShortView(){
        Intent intent = new Intent(this, ShortViewActivity.class);
        startActivityForResult(intent, 809);
    }

    /**
     * PIN入力画面を表示
     */
    private void openSimpleLogin(){
        Intent intent = new Intent(this, SimpleLoginActivity.class);
        // True selects password checking; SimpleLoginActivity replies 400 on success and 401 on
        // failure or back.
        intent.putExtra("simple_login_mode", true);

        startActivityForResult(intent, 807);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FileUtil.debugLog(this, "MA", "onActivityResult");

        // Read once so that both login branches open the list on today's date.
        Calendar calendar = Calendar.getInstance();
        // nextPage stays -1 unless a branch sets it, which makes the second switch do nothing;
        // finish() does not stop that switch from running.
        int nextPage = -1;
        int moveYear = -1;
        int moveMonth = -1;
        int moveDate = -1;
        boolean newEntry = false;

        switch(requestCode){
            case 807: //simple login
                // Only 400, SimpleLoginActivity's success code, continues; its 401 or a system
                // cancel finishes this activity.
                if(resultCode != 400){
                    finish();
                    break;
                }

                // 秘密鍵は一律
                SharedKeyHolder.secretKey = AccountService.makeSecretKey("12345678901234567890123456789012");

                nextPage = 802;
                moveYear = calendar.get(Calendar.YEAR);
                moveMonth = calendar.get(Calendar.MONTH);
                moveDate = calendar.get(Calendar.DATE);

                break;
            case 808:
                if(data == null){
                    finish();
                    break;
                }

                // The calendar names the next page and date; 0 when the extra is absent.
                nextPage = data.getIntExtra("result_param_move_page", 0);
                if(nextPage < 1){
                    finish();
                }

                moveYear = data.getIntExtra("result_param_move_year", -1);
                moveMonth = data.getIntExtra("result_param_move_month", -1);
                moveDate = data.getIntExtra("result_param_move_day", -1);
                newEntry = data.getBooleanExtra("result_param_make_new_entry", false);
                break;

            case 809:
                if(data == null){
                    finish();
                    break;
                }

                // Mirrors the calendar branch with the short view's own extra names and no
                // new-entry flag.
                nextPage = data.getIntExtra("result_short_act_move_page", 0);
                if(nextPage < 1){
                    finish();
                }

                moveYear = data.getIntExtra("result_short_act_move_year", -1);
                moveMonth = data.getIntExtra("result_short_act_move_month", -1);
                moveDate = data.getIntExtra("result_short_act_move_day", -1);
                break;

            case 802:
                if(data == null){
                    finish();
                    break;
                }

                // Returning from the list only changes page; every date field is set to -1.
                nextPage = data.getIntExtra("intent_param_move_page", 0);
                if(nextPage < 1){
                    finish();
                }
	    
                moveYear = -1;
                moveMonth = -1;
                moveDate = -1;
                break;

            case 811: //ユーザ認証画面の後
                if (data == null || !data.getBooleanExtra("ul3_result_is_success", false)) {
                    finish();
                    break;
                }
                String filePath = data.getStringExtra("ul3_result_file_path");
                byte[] secretKey = data.getByteArrayExtra("ul3_result_secret_key");
                // Both the file path and the key bytes must be present; the path is only checked
                // here.
                if (PhrUtils.isEmpty(filePath) || secretKey == null) {
                    finish();
                    break;
                }

                // 簡易ログインのパスワードを空にする
                ListColors.savePassword(this, "");
                
                // 秘密鍵の復元
                SecretKeySpec key = new SecretKeySpec(secretKey, 0, secretKey.length, "AES");

                // Wraps all returned bytes as an AES key and replaces any key already held in
                // SharedKeyHolder.
                SharedKeyHolder.secretKey = key;

                nextPage = 802;
                moveYear = calendar.get(Calendar.YEAR);
                moveMonth = calendar.get(Calendar.MONTH);
                moveDate = calendar.get(Calendar.DATE);

                break;

            default:
                break;
        }

        switch(nextPage) {
            case 802: //リスト画面
                openList(moveYear, moveMonth, moveDate, newEntry);
                break;
            case 808: //フルカレンダー
                openCalendar();
                break;
            case 809: //簡易画面
                openShortView();
                break;
            // -1 and unknown values open nothing.
            case -1:
            default:
                break;
        }
    }

}
