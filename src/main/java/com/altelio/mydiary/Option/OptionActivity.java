/*
 * Drives the diary's options screen: password removal or change, simple login, backup, restore,
 * database reset, version labels and links to other screens. Every prompt reuses one in-layout
 * alert panel, and its message and buttons are rewired each time it is shown. Work goes either to
 * child activities through startActivityForResult, where onActivityResult handles only request
 * codes 806 and 811, or to BackupTaskLauncher. onCreate installs BackupTaskLauncher's static
 * listener to drive the wait overlay, and onDestroy clears it. initDone records a successful reset
 * and decides whether the screen closes with RESULT_OK or RESULT_CANCELED.
 */
package com.altelio.mydiary.Option;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import common.security.account.AccountService;
import com.altelio.mydiary.database.DatabaseNames;
import common.security.account.ListColors;
import com.altelio.main.SimpleLoginActivity;
import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.login.UserLogin3_Activity;
import com.altelio.main.phr_util.DebugLog;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.Backup.BackupActivity;
import com.altelio.mydiary.Option.About.AboutActivity;
import com.altelio.mydiary.Option.AlarmTimer.AlarmTimerActivity;
import com.altelio.mydiary.R;
import com.altelio.mydiary.ReStoreActivity;
import com.altelio.mydiary.backup.BackupManager2;

import java.util.Locale;

import javax.crypto.spec.SecretKeySpec;

public class OptionActivity extends AppCompatActivity {
    TextView titleView = null;
    Switch biometricSwitch = null;
    /**
     * Covers the screen while a backup task runs; it is found once in initViews, and
     * setWaitVisible does nothing while it is still null.
     */
    RelativeLayout waitLayout = null;
    /**
     * The single alert panel shared by every prompt; setAlertVisible looks it up again if it is
     * still null.
     */
    RelativeLayout alertLayout = null;

    /**
     * Set only by a successful reset in showInitResult and reset to false in onCreate;
     * finishWithResult turns it into the result code.
     */
    private boolean initDone = false;
    /**
     * Request code (90 for backup, 120 for restore) kept while the storage permission prompt is
     * open, so the result callback can resume the same action; -1 means nothing is pending.
     */
    private int pendingBackupMode = -1;

    /**
     * Confirm hides the panel and runs the reset, while cancel only hides it; both listeners are
     * replaced on every call because the same two buttons serve the other prompts.
     */
    private void showInitDbDialog() {
        setAlertVisible(true);

        TextView msg = findViewById(R.id.txtCustomAlertMessage);
        if (msg != null)
            msg.setText(R.string.option_alert_msg_initdb);

        LinearLayout twoBtnLayout = findViewById(R.id.layCustomAlertCancel);
        if (twoBtnLayout != null)
            twoBtnLayout.setVisibility(View.VISIBLE);

        Button btnConfirm = findViewById(R.id.btnCustomAlertConfirm);
        Button btnCancel = findViewById(R.id.btnCustomAlertCancel);
        if (btnConfirm != null) {
            btnConfirm.setText(getString(R.string.Alert_Init));
            btnConfirm.setOnClickListener(v -> {
                setAlertVisible(false);
                showInitResult();
            });
        }
        if (btnCancel != null) {
            btnCancel.setText(getString(R.string.alert_cancel));
            btnCancel.setOnClickListener(v -> setAlertVisible(false));
        }
    }

    /**
     * Only status 3020 sets initDone, so only a successful reset makes the screen close with
     * RESULT_OK; any code other than the three listed shows the unknown-error text tagged ExC5103.
     */
    private void showInitResult() {
        BackupManager2 manager = new BackupManager2();
        int res = manager.deleteLocalBackup(this);
        String msg;
        switch (res) {
            case 3015:  // 초기화 실패
                msg = getString(R.string.msg_init_fail);
                break;

            case 3020:  // 초기화 성공
                initDone = true;
                msg = getString(R.string.msg_init_success);
                break;

            case 3016:  // 이미 초기화됨
                msg = getString(R.string.msg_init_already);
                break;

            default:
                msg = getString(R.string.msg_unknown_error) + " (ExC5103)";
                break;
        }

        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same two-button pattern as the reset prompt; the confirm listener captures fileName and
     * passes it to restoreBackup only if the user confirms.
     */
    private void showRestoreDialog(String fileName) {
        setAlertVisible(true);

        TextView msg = findViewById(R.id.txtCustomAlertMessage);
        if (msg != null)
            msg.setText(R.string.option_alert_msg_restore_db);

        LinearLayout twoBtnLayout = findViewById(R.id.layCustomAlertCancel);
        if (twoBtnLayout != null)
            twoBtnLayout.setVisibility(View.VISIBLE);

        Button btnConfirm = findViewById(R.id.btnCustomAlertConfirm);
        Button btnCancel = findViewById(R.id.btnCustomAlertCancel);
        if (btnConfirm != null) {
            btnConfirm.setText(getString(R.string.option_btn_restore));
            btnConfirm.setOnClickListener(v -> {
                setAlertVisible(false);
                restoreBackup(fileName);
            });
        }
        if (btnCancel != null) {
            btnCancel.setText(getString(R.string.alert_cancel));
            btnCancel.setOnClickListener(v -> setAlertVisible(false));
        }
    }

    // PW 삭제
    private void showPasswordDialog() {
        boolean userPasswordSet = false;

        // 사용자 비밀번호 등록 여부 확인
        userPasswordSet = AccountService.hasStoredKey(new EncKeyDbHelper(this, DatabaseNames.getDatabaseName()));

        // With no stored key in the database and no password reported by ListColors there is
        // nothing to remove or change, so the user goes straight to setting a new password (login
        // type 101) against the live database file.
        if (!userPasswordSet && !ListColors.hasPassword(this)) {
            startLogin(true, FileUtil.getDatabaseFilePath(this, DatabaseNames.getDatabaseName()));
            return;
        }

        setAlertVisible(true);

        TextView msg = findViewById(R.id.txtCustomAlertMessage);
        if (msg != null) msg.setText(getString(R.string.check_user_pw_remove_or_change));

        LinearLayout twoBtnLayout = findViewById(R.id.layCustomAlertCancel);
        if (twoBtnLayout != null)
            twoBtnLayout.setVisibility(View.VISIBLE);

        Button btnConfirm = findViewById(R.id.btnCustomAlertConfirm);
        Button btnCancel = findViewById(R.id.btnCustomAlertCancel);
        if (btnConfirm != null) {
            btnConfirm.setText(getString(R.string.remove));
            // 비밀번호 삭제 처리
            btnConfirm.setOnClickListener(v -> {
                setAlertVisible(false);

                removePassword();
            });
        }
        if (btnCancel != null) {
            // The cancel button is relabeled here, so this prompt offers remove or change and has
            // no plain dismiss button.
            btnCancel.setText(getString(R.string.pw_change));
            // 비밀번호 변경 처리
            btnCancel.setOnClickListener(v -> {
                setAlertVisible(false);

                startLogin(true, FileUtil.getDatabaseFilePath(this, DatabaseNames.getDatabaseName()));
            });
        }
    }

    /**
     * Called on back press and after a new password is set; the result intent carries no extras,
     * and the code is RESULT_OK only when a reset succeeded since onCreate.
     */
    private void finishWithResult() {
        Intent resIntent = new Intent();
        int resultCode = initDone ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        setResult(resultCode, resIntent);

        finish();
    }

    /**
     * Builds the path as external storage, then the app name, then fileName. An empty name shows
     * the ExC5104 error, while a null storage path returns with no message.
     */
    private void restoreBackup(String fileName) {
        if (PhrUtils.isEmpty(fileName)) {
            Toast.makeText(this, getString(R.string.msg_unknown_error) + " (ExC5104)", Toast.LENGTH_SHORT).show();
            return;
        }

        String backupFilePath = FileUtil.getExternalStoragePath(this);
        if (backupFilePath == null) {
            return;
        }
        backupFilePath += "/" + FileUtil.getAppName(this);
        backupFilePath += "/" + fileName;

        // If the file needs a password, login type 103 is opened for it, and the restore resumes
        // in onActivityResult with the key that login returns; otherwise the key currently held in
        // SharedKeyHolder is used.
        if (AccountService.isLoginRequired(this, backupFilePath)) {
            startLogin(false, backupFilePath);
            return;
        }

        // 5302: 백업 파일로 DB 교체
        BackupTaskLauncher.runBackupTask(this, backupFilePath, 5302, SharedKeyHolder.secretKey, null);
    }

    /**
     * Shows the outcome as a one-button notice, and OK only hides the panel.
     */
    private void removePassword() {
        boolean result = AccountService.removeUserPassword(this);

        setAlertVisible(true);

        TextView msg = findViewById(R.id.txtCustomAlertMessage);
        if (msg != null) msg.setText(getString(result ?
                R.string.removed_user_pw : R.string.fail_remove_user_pw));

        LinearLayout twoBtnLayout = findViewById(R.id.layCustomAlertCancel);
        // Hidden here, so each later two-button prompt sets this row visible again before showing
        // its buttons.
        if (twoBtnLayout != null)
            twoBtnLayout.setVisibility(View.GONE);

        Button btnConfirm = findViewById(R.id.btnCustomAlertConfirm);
        if (btnConfirm != null) {
            btnConfirm.setText(getString(R.string.Alert_OK));
            btnConfirm.setOnClickListener(v -> setAlertVisible(false));
        }
    }

    /**
     * Unchecks and greys out the biometric switch on every call. Because setChecked(false) fires
     * the change listener attached in initViews, a switch that was on also stores the fingerprint
     * setting as off.
     */
    private void disableBiometric() {
        EncKeyDbHelper encKeyDbHelper = new EncKeyDbHelper(this, DatabaseNames.getDatabaseName());
        AccountService.hasStoredKey(encKeyDbHelper);

        if (biometricSwitch != null) {
            biometricSwitch.setChecked(false);
            biometricSwitch.setEnabled(false);
            biometricSwitch.setTextColor(getColor(R.color.dimmed_text));
            biometricSwitch.setTrackResource(R.drawable.switch_dimmed_track_selector);
        }
    }

    /**
     * AsyncTask delivers both callbacks on the main thread, so they can change views and show
     * toasts directly.
     */
    private void setRestoreCallback() {
        // The listener is a single static field, so whichever activity set it last receives the
        // callbacks. It is set in onCreate before any restore can start, and cleared in onDestroy.
        BackupTaskLauncher.listener = new BackupTaskLauncher.TaskListener() {
            @Override
            public void onStart() {
                setWaitVisible(true);
            }

            @Override
            public void onFinish(boolean isSucc) {
                setWaitVisible(false);

                String msg = getString(isSucc ? R.string.restore_success : R.string.restore_fail);
                Toast.makeText(OptionActivity.this, msg, Toast.LENGTH_SHORT).show();

                // Reached after success and failure alike, so every finished task leaves the
                // biometric switch off and disabled.
                disableBiometric();
            }
        };
    }

    /**
     * The colors are read from static fields on ListColors and reapplied on every resume, so a
     * change made on another screen shows when the user returns here.
     */
    private void applyTitleColors() {
        if (titleView != null) {
            titleView.setBackgroundColor(ListColors.titleBgColor);
            titleView.setTextColor(ListColors.titleTextColor);
        }
    }

    /**
     * Opens a store details page through a market: URI with ACTION_VIEW.
     */
    private void openProApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.altelio.mydiarypro"));
        startActivity(intent);
    }

    /**
     * Looks the panel up lazily so a prompt still works if initViews has not cached it; if the
     * layout has no such panel, nothing happens.
     */
    private void setAlertVisible(boolean visible) {
        if (alertLayout == null)
            alertLayout = findViewById(R.id.layCustomAlert);

        if (alertLayout == null) return;

        alertLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Unlike setAlertVisible it never looks the view up, so it has an effect only after initViews
     * has found the overlay.
     */
    private void setWaitVisible(boolean visible) {
        if (waitLayout != null)
            waitLayout.setVisibility((visible ? View.VISIBLE : View.GONE));
    }

    /**
     * Request code 816 has no case in onActivityResult, so any result from this screen is ignored.
     */
    private void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivityForResult(intent, 816);
    }

    /**
     * Request code 814 is likewise unhandled when this screen returns.
     */
    private void openAlarmTimer() {
        Intent intent = new Intent(this, AlarmTimerActivity.class);
        startActivityForResult(intent, 814);
    }

    /**
     * Codes 90 and 120 tell the permission callback which action to resume. When permission is
     * missing this returns at once, and the callback calls back in after both permissions are
     * granted. BackupActivity then gets mode_type 101 or 201 under request code 813, which
     * onActivityResult does not handle.
     */
    private void startBackupOrRestore(boolean isBackup) {
        int reqCode = (isBackup ? 90 : 120);
        boolean result = checkStoragePermission(reqCode);

        if (!result) return;

        // 101: 백업, 201: 복원
        int modeType = (isBackup ? 101 : 201);

        Intent intent = new Intent(this, BackupActivity.class);
        intent.putExtra("mode_type", modeType);
        startActivityForResult(intent, 813);
    }

    /**
     * Every login opened here uses request code 811 with fingerprint off; onActivityResult tells
     * the two types apart by the result code (101 or 103) that the login screen returns.
     */
    private void startLogin(boolean isNewPw, String filePath) {
        // 101: 새 비밀번호 설정, 103: 파일 열기
        int ltype = (isNewPw ? 101 : 103);

        Intent intent = new Intent(this, UserLogin3_Activity.class);
        intent.putExtra("ul3_login_type", ltype);
        intent.putExtra("ul3_login_file_path", filePath);
        intent.putExtra("ul3_use_fingerprint", false);
        startActivityForResult(intent, 811);
    }

    /**
     * Must run after setContentView, since every lookup reads the activity_option layout; it also
     * caches titleView, waitLayout and alertLayout for later use.
     */
    void initViews(){
        //app version setting start--------------------------------------------------------
        String vstr = String.format(Locale.US, "Ver %s",
                getString(R.string.Version));
        TextView tv = findViewById(R.id.textAppVersion);
        if(tv!=null) tv.setText(vstr);

        // Stays 0 if the package lookup fails, so the label then reads "( Build ver 0 )".
        int vcode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (pInfo != null)
                vcode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String bld_version = String.format(Locale.US, "( Build ver %d )", vcode);
        tv = findViewById(R.id.textAppBuildVersion);
        if (tv != null) tv.setText(bld_version);
        //app version setting end----------------------------------------------------------

        Button btnPW = findViewById(R.id.btnPW);
        btnPW.setOnClickListener(v -> showPasswordDialog());

        Button btnSimplePW = findViewById(R.id.btnSimplePW);
        btnSimplePW.setOnClickListener(v -> startActivity(new Intent(this, SimpleLoginActivity.class).putExtra("simple_login_mode", false)));

        String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        tv = findViewById(R.id.textAppName);
        if (tv != null) tv.setText(appName);

        if (titleView == null)
            titleView = findViewById(R.id.txtTitleView);

        // 지문인식 버튼 레이아웃 안보이게 처리
        findViewById(R.id.layBiometricOption).setVisibility(View.GONE);

        // The switch is still wired although its layout is hidden. It starts from the stored
        // fingerprint flag and writes every toggle back to ListColors, and onCreate's later
        // disableBiometric call then forces it off.
        biometricSwitch = findViewById(R.id.switchBiometric);
        boolean useFingerprint = ListColors.isFingerprintEnabled(this);
        biometricSwitch.setChecked(useFingerprint);
        biometricSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            ListColors.setFingerprintEnabled(this, isChecked);
        });

        Button btnBackup = findViewById(R.id.btnDBBackup);
        btnBackup.setOnClickListener(view -> startBackupOrRestore(true));

        Button btnRestore = findViewById(R.id.btnDBRestore);
        btnRestore.setOnClickListener(view -> startBackupOrRestore(false));

        Button btnRestoreList = findViewById(R.id.btnRestoreList);
        // Request code 806; when ReStoreActivity returns result code 400, onActivityResult shows
        // the restore prompt.
        btnRestoreList.setOnClickListener(view -> startActivityForResult(new Intent(this, ReStoreActivity.class), 806));

        Button btnInit = findViewById(R.id.btnInitDB);
        btnInit.setOnClickListener(view -> showInitDbDialog());

        if (waitLayout == null)
            waitLayout = findViewById(R.id.waitView);

        // Fetched again on every call, unlike waitLayout, so the alert panel always comes from the
        // current layout.
        alertLayout = findViewById(R.id.layCustomAlert);

        Button btn = findViewById(R.id.btnMoveProApp);
        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(view -> openProApp());
        }

        btn = findViewById(R.id.btnNotificationAlarm);
        if (btn != null) {
            btn.setVisibility(View.GONE);
            // The listener is attached even though the button is hidden, so making the button
            // visible again is enough to reach the alarm screen.
            btn.setOnClickListener(view -> openAlarmTimer());
        }

        btn = findViewById(R.id.btnAbout);
        if (btn != null)
            btn.setOnClickListener(view -> openAbout());
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked, and when it is granted the caller goes ahead at once.
     * Otherwise both storage permissions are requested under code 1001, mode is saved, and false
     * tells the caller to stop and wait for onRequestPermissionsResult.
     */
    @TargetApi(23)
    public boolean checkStoragePermission(int mode) {
        // READ_EXTERNAL_STORAGE 권한 조사.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        DebugLog.logDebug("TEST", "----------------2:" + ((permissionCheck == PackageManager.PERMISSION_GRANTED) ? "PERMISSION_GRANTED" : "PERMISSION_DENIED"));
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)           // 권한 있음
            return true;

        // 사용자의 이전 Permission 거부 여부 기록 리턴.
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            Toast.makeText(this, getString(R.string.alarm_need_external_storage_permission), Toast.LENGTH_SHORT).show();

        final int REQUEST_CODE_WRITE_STORAGE = 1001;            // 내부 권한요청 코트는 약속된 값.
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_CODE_WRITE_STORAGE);

        // 요청 결과는 다시 콜백으로 받음
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_CODE_WRITE_STORAGE);

        // The grant result arrives later through the callback, so the saved value is still in
        // place when that callback runs.
        pendingBackupMode = mode;

        return false;
    }

    // 권한 요청 콜백.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1001:    // Permission REQUEST code.
                // Needs at least two results with both of the first two granted; a denial or a
                // shorter array drops the pending action. Example: a restore tap leaves 120
                // pending, so a full grant calls startBackupOrRestore(false), which now passes the
                // check and opens BackupActivity with mode 201.
                if (grantResults.length > 1) {
                    // 권한 허용됨.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        if(pendingBackupMode == 90) {
                            startBackupOrRestore(true);
                        } else if(pendingBackupMode == 120){
                            startBackupOrRestore(false);
                        }
                    }
                }
                // Cleared whether or not the grant succeeded, so a later 1001 result cannot replay
                // an old request.
                pendingBackupMode = -1;
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 806:
                // Result code 400 from request 806 carries the chosen backup file's name in
                // "result_fail_name", and that file is offered for restore.
                if(resultCode == 400)
                    showRestoreDialog(data.getStringExtra("result_fail_name"));
                break;

            case 811:
                // A login result counts only with the success flag, a non-empty file path and key
                // bytes, which are wrapped as an AES key.
                if(data != null && data.getBooleanExtra("ul3_result_is_success", false)) {
                    String backupFilePath = data.getStringExtra("ul3_result_file_path");
                    byte[] encKey = data.getByteArrayExtra("ul3_result_secret_key");

                    if(!PhrUtils.isEmpty(backupFilePath) && encKey != null) {
                        SecretKeySpec secretKey = new SecretKeySpec(encKey, 0,
                                encKey.length, "AES");

                        // Result 101 (new password) installs the key as the shared session key and
                        // closes the screen. Result 103 (file opened) restores that file with the
                        // key just entered instead of the shared one. Any other result code does
                        // nothing.
                        if(resultCode == 101) {
                            SharedKeyHolder.secretKey = secretKey;
                            finishWithResult();

                        } else if(resultCode == 103) {
                            BackupTaskLauncher.runBackupTask(this,
                                    backupFilePath, 5302,
                                    secretKey, null);
                        }
                    }
                }
                break;
        }
    }

    // 뒤로 가기 버튼 눌렸을 때
    @Override
    public void onBackPressed() {
        // Goes through finishWithResult so the caller still gets RESULT_OK after a successful
        // reset.
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option);

        // Must come after setContentView and before the steps below, because setWaitVisible and
        // disableBiometric act only on views that initViews has found.
        initViews();

        initDone = false;
        setWaitVisible(false);

        // Installed before any restore can start, so the first task already drives the wait
        // overlay.
        setRestoreCallback();

        // Runs last, so the switch that initViews set from the stored flag always ends up off and
        // disabled.
        disableBiometric();
    }

    @Override
    protected void onResume() {
        super.onResume();

        applyTitleColors();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops later task callbacks from reaching this destroyed activity; a task still running
        // then finishes without any overlay change or toast.
        BackupTaskLauncher.listener = null;
    }

}
