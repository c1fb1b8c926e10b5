/*
 * Lists backup files from BackupManager2 and returns the chosen file name to the caller. onCreate
 * binds the list and loads it. A tap finishes with result 400 and the name under
 * "result_fail_name". Back, cancel, an empty name or a null backup list all finish with 401. A
 * long press asks for confirmation, deletes the file through FileUtils and reloads the list.
 */
package com.altelio.mydiary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.main.phr_util.FileUtils;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.backup.BackupManager2;

import java.util.ArrayList;

/**
 * 数据恢复 Activity：列出备份文件，选中后将文件名返回给调用方。
 */
public class ReStoreActivity extends AppCompatActivity {

    ListView backupList = null;
    BackupFileAdapter backupAdapter = null;
    /**
     * Despite its name, this holds the layCustomAlert overlay, which showCustomAlert looks up
     * lazily.
     */
    RelativeLayout waitView = null;

    /**
     * 弹窗确认删除备份文件。
     */
    private void confirmDelete(int pos) {
        BackupManager2.BackupFile backup = backupAdapter.getItem(pos);
        if (backup == null) return;
        // Without an external storage path there is nothing to delete, and no alert is shown.
        String storagePath = FileUtil.getExternalStoragePath(this);
        if(storagePath == null)
            return;
        showCustomAlert(true);
        // The directory is the storage path joined to the app name; backup.fileName is passed to
        // FileUtils.deleteFile separately.
        String filePath = storagePath + "/" + FileUtil.getAppName(this);

        TextView message = findViewById(R.id.txtCustomAlertMessage);
        if (message != null) {
            message.setText(getString(R.string.list_cell_delete_message));
        }
        LinearLayout layCustomAlertCancel = findViewById(R.id.layCustomAlertCancel);
        if (layCustomAlertCancel != null) {
            layCustomAlertCancel.setVisibility(View.VISIBLE);
        }

        Button confirm = findViewById(R.id.btnCustomAlertConfirm);
        Button cancel = findViewById(R.id.btnCustomAlertCancel);
        if (confirm != null) {
            confirm.setText(getString(R.string.delete));
            confirm.setOnClickListener(v -> {
                showCustomAlert(false);
                // On failure a message replaces the alert and the list is left as it was; on
                // success the list reloads.
                if(!FileUtils.deleteFile(filePath, backup.fileName)){
                    showMessage(getString(R.string.delete_fail));
                    return;
                }

                loadBackups();
            });
        }
        if (cancel != null) {
            cancel.setText(getString(R.string.alert_cancel));
            cancel.setOnClickListener(v -> showCustomAlert(false));
        }
    }

    private void finishWithResult(boolean isConfirm, String extra) {
        Intent ret = new Intent();
        ret.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if(isConfirm)
            ret.putExtra("result_fail_name", extra);

        // 400 when a file was chosen and 401 otherwise; only 400 carries the file name.
        int code = isConfirm ?
                400
                : 401;
        setResult(code, ret);
        finish();
        // 关闭页面时不使用过渡动画
        overridePendingTransition(0, 0);
    }

    private void loadBackups() {
        BackupManager2 loader = new BackupManager2();
        ArrayList<BackupManager2.BackupFile> backup = loader.listBackups(this);
        // A null list shows a toast and finishes with 401; a non-null empty list is shown as an
        // empty list.
        if(backup == null) {
            Toast.makeText(this, getString(R.string.no_backup_data), Toast.LENGTH_SHORT).show();
            finishWithResult(false, null);
            return;
        }

        if(backupAdapter == null) {
            backupAdapter = new BackupFileAdapter(this);
        }
        backupAdapter.setItems(backup);
        // Rebinding on every load also covers the reload after a delete.
        backupList.setAdapter(backupAdapter);
        backupAdapter.notifyDataSetChanged();
    }

    private void initViews() {
        backupList = findViewById(R.id.listView);
        backupList.setOnItemClickListener((adapterView, view, pos, id) -> onBackupChosen(pos));
        backupList.setOnItemLongClickListener((parent, view, position, id) -> {
            confirmDelete(position);
            return true;
        });

        Button cancel = findViewById(R.id.btnCancel);
        if(cancel != null) {
            cancel.setOnClickListener(v -> finishWithResult(false, null));
        }

        // Created here so that loadBackups reuses this adapter instead of making its own.
        backupAdapter = new BackupFileAdapter(this);
    }

    private void onBackupChosen(int pos) {
        if(backupAdapter == null) {
            finishWithResult(false, null);
            return;
        }

        BackupManager2.BackupFile item = backupAdapter.getItem(pos);
        // An empty file name is treated like cancelling.
        if(PhrUtils.isEmpty(item.fileName)) {
            finishWithResult(false, null);
            return;
        }

        finishWithResult(true, item.fileName);
    }

    private void showMessage(String message) {
        // Uses the same overlay as confirmDelete, but hides the cancel row so only the OK button
        // is shown.
        showCustomAlert(true);

        TextView messView = findViewById(R.id.txtCustomAlertMessage);
        if (messView != null) {
            messView.setText(message);
        }
        LinearLayout layCustomAlertCancel = findViewById(R.id.layCustomAlertCancel);
        if (layCustomAlertCancel != null) {
            layCustomAlertCancel.setVisibility(View.GONE);
        }

        Button confirm = findViewById(R.id.btnCustomAlertConfirm);
        if (confirm != null) {
            confirm.setText(getString(R.string.alert_ok));
            confirm.setOnClickListener(v -> {
                showCustomAlert(false);
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back always finishes with result 401 and no file name.
        finishWithResult(false, null);
    }

    private void showCustomAlert(boolean show) {
        if(waitView == null)
            waitView = findViewById(R.id.layCustomAlert);

        if(waitView == null) {
            return;
        }

        waitView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_re_store);

        initViews();
        loadBackups();
    }
}
