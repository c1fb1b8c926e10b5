/*
 * Runs the backup and restore screen. The launching intent picks the mode, and the screen opens a
 * file explorer at once; the explorer's result fills storagePath, dirPath and selectedFileName.
 * Confirm joins those fields into a full path and hands it, with the database path, to
 * BackupTaskRunner. Restore first shows a confirm dialog and may route through a login screen,
 * whose result starts the task instead. The shared mListener shows progress, toasts the outcome
 * and finishes with RESULT_OK or RESULT_CANCELED, carrying the mode; request codes 813 and 811
 * tell explorer results from login results.
 */
package com.altelio.mydiary.Backup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import common.security.account.AccountService;
import com.altelio.file_explorer.FileExplorerActivity;
import com.altelio.main.login.UserLogin3_Activity;
import com.altelio.main.phr_util.DebugLog;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.phr_util.StringUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.R;
import com.altelio.mydiary.database.DatabaseNames;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class BackupActivity extends AppCompatActivity {

    private TextView titleText = null;
    private EditText filePathEdit = null;
    private EditText fileNameEdit = null;

    private View progressView = null;
    private RelativeLayout alertLayout = null;

    // Set only from the explorer result, and joined by startTransfer as storagePath/dirPath/file
    // name, so both paths must be present before any transfer. In backup mode selectedFileName is
    // replaced by a generated default name; in restore mode it is the picked file.
    private String storagePath = null;
    private String dirPath = null;
    private String selectedFileName = null;

    // 101 = backup, 201 = restore
    private int modeType = 101;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        // A null intent ends the screen as a failure before any view is set up, so initViews never
        // runs with an unknown mode.
        if (!readModeType(getIntent())) {
            finishWithResult(false);
            return;
        }

        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 813 is the explorer request sent by openFileExplorer; a cancelled or data-less result
        // returns before the fields change, keeping the earlier selection.
        if (requestCode == 813) {
            if (resultCode != Activity.RESULT_OK) return;
            if (data == null) return;

            storagePath = data.getStringExtra("explorer_result_storage_path");
            dirPath = data.getStringExtra("explorer_result_dir_path");
            selectedFileName = data.getStringExtra("explorer_result_file_name");

            // The three fields are already overwritten at this point, so an empty path result
            // clears the selection while the shown path text stays as it was.
            if (StringUtils.isEmpty(storagePath) || StringUtils.isEmpty(dirPath)) return;

            String displayPath;

            // Debug builds show the full location and release builds only the folder under
            // storage, e.g. storage "/sd" with dir "Notes" shows "/sd/Notes" or just "Notes".
            if (DebugLog.isDebugMode()) {
                displayPath = String.format(Locale.US,"%s/%s", storagePath, dirPath);
            } else {
                displayPath = String.format(Locale.US,"%s", dirPath);
            }
            if (!StringUtils.isEmpty(selectedFileName)) {
                displayPath = String.format(Locale.US,"%s/%s", displayPath, selectedFileName);
            }

            filePathEdit.setText(displayPath);

            // The editable name field gets a new timestamped default each time a folder is chosen
            // in backup mode, replacing whatever file was picked.
            if (modeType == 101) {
                selectedFileName = buildBackupFileName(FileUtil.getAppName(this));
                fileNameEdit.setText(selectedFileName);
            }

        } else if (requestCode == 811) {
            // 811 is the login request from openLogin; only a successful login that returns both a
            // file path and a key goes on to start a task.
            if (data == null) return;

            boolean isSuccess = data.getBooleanExtra("ul3_result_is_success", false);
            if (!isSuccess) return;

            String filePath = data.getStringExtra("ul3_result_file_path");
            byte[] secretKey = data.getByteArrayExtra("ul3_result_secret_key");
            if (PhrUtils.isEmpty(filePath)) return;
            if (secretKey == null) return;

            // Backup/restore
            String databasePath = FileUtil.getDatabaseFilePath(this, DatabaseNames.getDatabaseName());

            // The login screen reports its login type as the result code: 101 for backup and 103
            // for restore, as sent by openLogin, and that code picks the task.
            if (resultCode == 101) {
                BackupTaskRunner.startBackup(databasePath, filePath, mListener);

            } else if (resultCode == 103) {
                BackupTaskRunner.startRestore(databasePath, filePath, mListener);

            }

        }
    }

    // Defaults to backup (101) when the extra is absent; any other value is kept, and initViews
    // then sets no mode-specific text.
    private boolean readModeType(Intent intent) {
        if (intent == null) return false;

        modeType = intent.getIntExtra("mode_type", 101);
        return true;
    }

    // Sets the labels for the mode and wires the confirm and path buttons, then opens the explorer
    // straight away with a prompt message; later taps on the path button reopen it without that
    // message.
    private void initViews() {
        Button confirmButton;
        TextView dirPathTitle;
        String firstMessage = null;

        titleText = findViewById(R.id.txtTitle);
        dirPathTitle = findViewById(R.id.txtDirFilePathTitle);
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(v -> startTransfer());

        View fileNameLayout = findViewById(R.id.layFileName);
        fileNameEdit = findViewById(R.id.editFileName);

        if (modeType == 101) {
            titleText.setText(R.string.backup);
            dirPathTitle.setText(R.string.folder_path);
            confirmButton.setText(R.string.backup);
            firstMessage = getString(R.string.select_backup_folder_path);
            fileNameLayout.setVisibility(View.VISIBLE);

        } else if (modeType == 201) {
            titleText.setText(R.string.restore);
            dirPathTitle.setText(R.string.file_path);
            confirmButton.setText(R.string.restore);
            firstMessage = getString(R.string.select_restore_file_path);
            fileNameLayout.setVisibility(View.GONE);
        }

        // This local shadows the storagePath field: it is the default explorer root, while the
        // field holds the path the explorer returns.
        String storagePath = FileUtil.getExternalStoragePath(this);
        String appName = FileUtil.getAppName(this);

        filePathEdit = findViewById(R.id.editFilePath);
        // Disabled so the path can only come from the explorer result, not from typing.
        filePathEdit.setEnabled(false);

        Button filePathButton = findViewById(R.id.btnFilePath);
        filePathButton.setOnClickListener(
                v -> openFileExplorer((modeType == 201), storagePath, appName, null));

        openFileExplorer((modeType == 201), storagePath, appName, firstMessage);
    }

    // isRestore selects the explorer's restore mode (303033) over its save mode (303036). Only
    // files with the "mdl" extension are listed.
    private void openFileExplorer(boolean isRestore, String storagePath, String dirName, String firstMessage) {

        // Creates storage/appName before the explorer opens, so the default folder it is pointed
        // at exists.
        ensureDefaultFolder();

        Intent intent = new Intent(this, FileExplorerActivity.class);

        intent.putExtra("explorer_intent_mode", isRestore ? 303033 : 303036);

        intent.putExtra("explorer_intent_title",
                getString(isRestore ? R.string.option_btn_restore : R.string.option_btn_backup));

        intent.putExtra("explorer_intent_storage_path", storagePath);
        intent.putExtra("explorer_intent_file_path", dirName);
        intent.putExtra("explorer_intent_extension_type", "mdl");
        if (firstMessage != null) {
            intent.putExtra("explorer_intent_first_user_message", firstMessage);
        }

        startActivityForResult(intent, 813);
    }

    // The login type sent here (103 restore, 101 backup) comes back as the result code handled
    // under request 811.
    private void openLogin(boolean isRestore, String filePath) {
        Intent intent = new Intent(this, UserLogin3_Activity.class);
        intent.putExtra("ul3_login_type",
                (isRestore ? 103 : 101));

        intent.putExtra("ul3_login_file_path", filePath);
        intent.putExtra("ul3_use_fingerprint", false);
        startActivityForResult(intent, 811);
    }

    private void ensureDefaultFolder() {
        String folderPath = FileUtil.getExternalStoragePath(this);
        String dirName = FileUtil.getAppName(this);

        String dirPath = String.format(Locale.US,"%s/%s", folderPath, dirName);

        // mkdirs returns false when the folder already exists, so "F" in the log does not by
        // itself mean the folder is missing.
        boolean result = new File(dirPath).mkdirs();
        DebugLog.logDebug("BA", String.format(Locale.US,"--Default path = %s", (result ? "S" : "F")));
    }

    // Checks the input for the current mode and builds the target path; a backup starts at once,
    // while a restore waits for the confirm dialog.
    private void startTransfer() {
        // Backup / Restore
        String databasePath  = FileUtil.getDatabaseFilePath(this, DatabaseNames.getDatabaseName());
        String backupFileName;
        String tmpFileName;

        if (modeType == 101) {

            tmpFileName = fileNameEdit.getText().toString();
            // The length is checked before the extension is added, so "abc" is refused while
            // "abcd" becomes "abcd.mdl".
            if (tmpFileName.length() < 4) {
                String alertMessage = String.format(Locale.US, getString(R.string.warning_enter_min_text_length), 4);
                showAlertMessage(alertMessage);
                return;
            }

            // The extension is added when missing, so "xmdl" becomes "xmdl.mdl".
            if (!tmpFileName.endsWith(".mdl")) {
                backupFileName = String.format(Locale.US,"%s.%s", tmpFileName, "mdl");
            } else {
                backupFileName = tmpFileName;
            }

            // Depends on storagePath and dirPath from the explorer result. Without them no folder
            // was picked, so the user is asked for one.
            if (StringUtils.isEmpty(storagePath) || StringUtils.isEmpty(dirPath)) {
                showAlertMessage(getString(R.string.select_backup_folder_path));
                return;
            }
            String backupFilePath = String.format(Locale.US,"%s/%s/%s", storagePath, dirPath, backupFileName);

            BackupTaskRunner.startBackup(databasePath, backupFilePath, mListener);

        } else if (modeType == 201) {
            String restoreFilePath;
            // Checks the shown path and the picked file, so a folder picked without a file is refused.
            if (filePathEdit.getText().toString().length() < 4 || StringUtils.isEmpty(selectedFileName)) {
                String alertMessage = getString(R.string.select_restore_file_path);
                showAlertMessage(alertMessage);
                return;
            }

            // Built from the explorer fields rather than the shown text, so the debug-only storage
            // prefix in the display has no effect on the path.
            restoreFilePath = String.format(Locale.US,"%s/%s/%s", storagePath, dirPath, selectedFileName);

            showRestoreConfirm(databasePath, restoreFilePath, mListener);
        }
    }

    // Calendar months are zero-based, hence the +1. The year is printed in full and each later
    // field is padded to two digits, so March gives 03 and 9 seconds gives 09, all in the device's
    // current time zone.
    private String buildBackupFileName(String appName) {
        Calendar calendar = Calendar.getInstance();
        return String.format(Locale.US,"%s_backup_%02d%02d%02d%02d%02d%02d.%s",
                appName,
                calendar.get(Calendar.YEAR), (calendar.get(Calendar.MONTH) + 1), calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                "mdl");
    }

    // Uses the shared alert layout as a one-button notice: the cancel row is hidden, and either
    // button only closes the alert.
    private void showAlertMessage(String message) {

        setAlertVisible(true);

        TextView alertText = findViewById(R.id.txtCustomAlertMessage);
        if (alertText != null) {
            alertText.setText(message);
        }

        LinearLayout lay = findViewById(R.id.layCustomAlertCancel);
        if (lay != null) {
            lay.setVisibility(View.GONE);
        }

        Button confirmButton = findViewById(R.id.btnCustomAlertConfirm);
        Button cancelButton = findViewById(R.id.btnCustomAlertCancel);

        if (confirmButton != null) {
            confirmButton.setText(getString(R.string.confirm));
            confirmButton.setOnClickListener(v -> setAlertVisible(false));
        }

        if (cancelButton != null) {
            cancelButton.setText(getString(R.string.alert_cancel));
            cancelButton.setOnClickListener(v -> setAlertVisible(false));
        }
    }

    // Shares the alert layout with showAlertMessage but shows the cancel row. Confirming restores
    // directly, or, when the backup file needs an account login, goes through openLogin and
    // continues in onActivityResult.
    private void showRestoreConfirm(String databasePath, String restoreFilePath, BackupTaskRunner.TaskListener listener) {

        setAlertVisible(true);

        TextView alertText = findViewById(R.id.txtCustomAlertMessage);
        if (alertText != null) {
            alertText.setText(R.string.option_alert_msg_restore_db);
        }

        LinearLayout lay = findViewById(R.id.layCustomAlertCancel);
        if (lay != null) {
            lay.setVisibility(View.VISIBLE);
        }

        Button confirmButton = findViewById(R.id.btnCustomAlertConfirm);
        Button cancelButton = findViewById(R.id.btnCustomAlertCancel);

        if (confirmButton != null) {
            confirmButton.setText(getString(R.string.option_btn_restore));
            confirmButton.setOnClickListener(v -> {
                setAlertVisible(false);

                if ( AccountService.isLoginRequired(this, restoreFilePath)) {
                    openLogin(true, restoreFilePath);
                } else {
                    BackupTaskRunner.startRestore(databasePath, restoreFilePath, listener);
                }
            });
        }

        if (cancelButton != null) {
            cancelButton.setText(getString(R.string.alert_cancel));
            cancelButton.setOnClickListener(v -> {
                setAlertVisible(false);
            });
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void setProgressVisible(boolean isVisible) {

        if (progressView == null) {
            return;
        }

        progressView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("SameParameterValue")
    private void setAlertVisible(boolean isVisible) {

        // The alert layout is looked up on first use and cached; if the layout has no such view,
        // showing and hiding are skipped.
        if (alertLayout == null) {
            alertLayout = findViewById(R.id.layCustomAlert);
            if (alertLayout == null) return;
        }
        alertLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    // Passed to every task started here; both done callbacks hide progress, toast the outcome and
    // finish the activity with it.
    private BackupTaskRunner.TaskListener mListener = new BackupTaskRunner.TaskListener() {

        @Override
        public void onStart() {
            setProgressVisible(true);
        }

        @Override
        public void onBackupDone(boolean result) {
            setProgressVisible(false);

            int messageRID = result ? R.string.msg_backup_success : R.string.msg_backup_fail;
            String message = getString(messageRID);

            Toast.makeText(BackupActivity.this, message, Toast.LENGTH_SHORT).show();
            finishWithResult(result);
        }

        @Override
        public void onRestoreDone(boolean result) {
            setProgressVisible(false);

            int messageRID = result ? R.string.msg_restored : R.string.msg_restored_fail;
            String message =getString(messageRID);

            Toast.makeText(BackupActivity.this, message, Toast.LENGTH_SHORT).show();
            finishWithResult(result);
        }
    };

    // The mode goes back in the result intent for both outcomes, so the caller learns which
    // operation ended.
    private void finishWithResult(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("mode_type", modeType);

        setResult(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        finish();
    }
}
