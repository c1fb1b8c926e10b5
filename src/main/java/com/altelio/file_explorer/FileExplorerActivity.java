/*
 * Lets the user browse folders under a storage root and returns the chosen folder or file to the
 * caller as a result Intent. The caller passes mode, root, start folder, extension filter, title
 * and an optional first message as extras. onCreate ends at once if storage write permission is
 * missing or readIntentExtras rejects the extras. Each time the user opens a folder, taps the
 * parent entry or presses back, loadDirectory refills the items list shared with
 * FileExplorerAdapter; dirPath is kept relative to storagePath. Every exit goes through
 * finishWithResult, which always reports the mode.
 */
package com.altelio.file_explorer;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.phr_util.StringUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.R;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileExplorerActivity extends AppCompatActivity {

    // Parent entry first, then the rest in descending name order
    private static final Comparator<FileItem> FILE_COMPARATOR =
        new Comparator<FileItem>() {
            // Collator orders names by the default locale's rules rather than by raw character
            // codes.
            private final Collator collator = Collator.getInstance();
            @Override
            public int compare(FileItem file1, FileItem file2) {
                // The parent entry sorts before every other item, whichever argument it is passed
                // as.
                if (file1.fileName.equals(PARENT_DIR_NAME)) {
                    return -1;
                } else if (file2.fileName.equals(PARENT_DIR_NAME)) {
                    return 1;
                }
                return collator.compare(file2.fileName, file1.fileName);
            }
        };
    /**
     * Name given to the synthetic parent entry; the adapter displays it as "..." instead.
     */
    static String PARENT_DIR_NAME = "..";

    FileExplorerAdapter adapter = null;
    private TextView filePathView = null;
    private RelativeLayout customAlertLayout = null;

    /**
     * The same list instance the adapter reads. loadDirectory clears and refills it in place, so
     * the adapter needs a new reference only when the list is created there.
     */
    private ArrayList<FileItem> items = null;
    /**
     * Folder relative to storagePath, with segments joined by "/"; it is empty at the root.
     */
    private String dirPath = null;
    private String storagePath = null;
    private String extensionFilter = null;
    private String firstUserMessage = null;
    private String title = null;
    /**
     * 303030 is also the default used when no mode extra is given, and readIntentExtras treats it
     * as missing.
     */
    private int mode = 303030;

    /**
     * Set by a back press that stays at the root, so the next such press exits. Any item tap
     * clears it.
     */
    boolean exitPending = false;

    @Override
    public void onBackPressed() {
        // navigateUp loads the parent folder and returns true while that folder still has a
        // parent, so back walks up one level. From "a", the first press loads the root and returns
        // false, which arms exitPending; the next press finishes cancelled.
        if (this.navigateUp() != true) {
            if (exitPending == true) {
                this.finishWithResult(false, null, null, null);
            } else {
                exitPending = true;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);

        // Tells the platform backup service that app data may have changed.
        new BackupManager(this).dataChanged();

        // Permission is checked before any extras are read; without it the screen ends cancelled.
        boolean hasPermission = FileUtil.hasWriteStoragePermission(this);
        if (hasPermission == false) {
            Toast.makeText(this, R.string.alarm_need_external_storage_permission, Toast.LENGTH_SHORT).show();
            finishWithResult(false, null, null, null);
            return;
        }

        if (readIntentExtras(this.getIntent()) == false) {
            Toast.makeText(this, R.string.ExceptionMsg, Toast.LENGTH_SHORT).show();
            finishWithResult(false, null, null, null);
            return;
        }
        setupViews();
        // The parent entry appears only when starting below the root, since readIntentExtras turns
        // an empty start folder into "".
        loadDirectory(this.storagePath, this.dirPath, !StringUtils.isEmpty(this.dirPath));
        exitPending = false;
    }

    private void finishWithResult(boolean success, String storagePath, String dirPath, String fileName) {
        Intent result = new Intent();
        // Only non-null values become extras, so a cancelled result carries just the mode.
        if (storagePath != null) {
            result.putExtra("explorer_result_storage_path", storagePath);
        }
        if (dirPath != null) {
            result.putExtra("explorer_result_dir_path", dirPath);
        }
        if (fileName != null) {
            result.putExtra("explorer_result_file_name", fileName);
        }
        result.putExtra("explorer_result_mode", this.mode);
        // success chooses between RESULT_OK and RESULT_CANCELED; the Intent is attached in both
        // cases.
        setResult(success ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    private boolean readIntentExtras(Intent intent) {
        if (intent == null) {
            return false;
        }

        this.mode = intent.getIntExtra("explorer_intent_mode", 303030);
        // A missing mode extra leaves the default value in place, which fails validation.
        if (this.mode == 303030) {
            return false;
        }

        this.title = intent.getStringExtra("explorer_intent_title");
        this.storagePath = intent.getStringExtra("explorer_intent_storage_path");
        this.dirPath = intent.getStringExtra("explorer_intent_file_path");
        this.extensionFilter = intent.getStringExtra("explorer_intent_extension_type");
        this.firstUserMessage = intent.getStringExtra("explorer_intent_first_user_message");

        // An empty root falls back to the external storage path. An empty filter or message
        // becomes null, so later code treats it as absent.
        if (StringUtils.isEmpty(this.storagePath)) {
            this.storagePath = FileUtil.getExternalStoragePath(this);
        }
        if (StringUtils.isEmpty(this.dirPath)) {
            this.dirPath = "";
        }
        if (StringUtils.isEmpty(this.extensionFilter)) {
            this.extensionFilter = null;
        }
        if (StringUtils.isEmpty(this.firstUserMessage)) {
            this.firstUserMessage = null;
        }

        // Only these four modes are accepted; any other value makes onCreate show an error and
        // finish.
        if (this.mode == 303031 ||
                this.mode == 303036 ||
                this.mode == 303033 ||
                this.mode == 303046) {
            return true;
        }

        return false;
    }

    private void loadDirectory(String storagePath, String path, boolean hasParent) {
        // Falls back to external storage when no root is given, and stores it so later navigation
        // uses the same root.
        if (PhrUtils.isEmpty(storagePath)) {
            storagePath = FileUtil.getExternalStoragePath(this);
            this.storagePath = storagePath;
        }
        if (PhrUtils.isEmpty(path)) {
            path = "";
        }

        // The first call normally finds the list created in setupViews; if none exists, a new one
        // is made and handed to the adapter.
        if (this.items == null) {
            this.items = new ArrayList<>();
            if (this.adapter != null) {
                this.adapter.setItems(this.items);
            }
        } else {
            this.items.clear();
        }

        // The adapter is notified right after the clear, so the view drops the old rows even if
        // the folder cannot be listed below.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        // The parent entry is added before listing, and the sort later keeps it first.
        if (hasParent) {
            FileItem fileItem = new FileItem();
            fileItem.fileName = PARENT_DIR_NAME;
            fileItem.itemType = FileItem.ItemType.PARENT;
            this.items.add(fileItem);
        }

        // dirPath and the path label are updated before listing, so a folder that cannot be read
        // still becomes the current one.
        this.dirPath = path;
        this.updateFilePathText(path);
        String fullPath;
        if (!PhrUtils.isEmpty(path)) {
            // Example: root "/sdcard" with path "a/b" gives "/sdcard/a/b".
            fullPath = storagePath + "/" + path;
        } else {
            fullPath = storagePath;
        }

        File dir = new File(fullPath);
        File[] files = dir.listFiles();
        // listFiles returns null when the path is not a readable directory; the list then holds at
        // most the parent entry.
        if (files == null) {
            return;

        }
        for (File file : files) {
            String fileName = file.getName();
            // Empty names are skipped first, which also keeps substring(0, 1) below from failing.
            if (PhrUtils.isEmpty(fileName)) {
                continue;
            }
            boolean isDirectory = file.isDirectory();
            boolean isFile = file.isFile();
            // Hidden entries are skipped
            if (fileName.substring(0, 1).equalsIgnoreCase(".")) {
                continue;
            }
            // In mode 303036 a file is kept only if its name ends with "." plus the filter, and
            // folders always stay. Mode 303046 applies the same test only when a filter is set.
            // Other modes list everything.
            if (this.mode == 303036) {
                if (isDirectory == false) {
                    String ext =  "." + this.extensionFilter;
                    if (fileName.endsWith(ext) == false) {
                        continue;
                    }
                }
            } else if (this.mode == 303046) {
                if (isDirectory == false) {
                    if (this.extensionFilter != null) {
                        String ext = "." + this.extensionFilter;
                        if (fileName.endsWith(ext) == false) {
                            continue;
                        }
                    }
                }
            }

            // Entries that are neither folder nor file become OTHER, which item taps ignore.
            int itemType = isDirectory ? FileItem.ItemType.DIRECTORY : (isFile ? FileItem.ItemType.FILE : FileItem.ItemType.OTHER);
            FileItem fileItem = new FileItem();
            fileItem.fileName = fileName;
            fileItem.itemType = itemType;

            this.items.add(fileItem);
        }

        Collections.sort(this.items, FILE_COMPARATOR);

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    private void setupViews() {
        ActionBar actionBar = this.getSupportActionBar();
        // The action bar title is replaced only when a non-empty title extra was given.
        if (actionBar != null && StringUtils.isEmpty(this.title) == false) {
            actionBar.setTitle(this.title);
        }

        String subTitle = "";
        // The subtitle depends on the mode; mode 303031 leaves it empty.
        if (this.mode == 303036) {
            subTitle = this.getString(R.string.select_folder);
        } else if (this.mode == 303033 || this.mode == 303046) {
            subTitle = this.getString(R.string.select_file);
        }
        TextView txtTitle = this.findViewById(R.id.txtTitle);
        txtTitle.setText(subTitle);

        this.filePathView = this.findViewById(R.id.txtFilePath);
        // The label starts at "/"; loadDirectory updates it once the adapter exists.
        this.updateFilePathText("");

        ListView listView = findViewById(R.id.listView);
        if (listView != null) {
            // itemClickListener is a field initialised at construction, so it is already set here.
            listView.setOnItemClickListener(this.itemClickListener);
        }

        // The list and the adapter are created together so that both hold the same list instance.
        this.items = new ArrayList<>();
        this.adapter = new FileExplorerAdapter(this, this.items, this.mode);
        if (listView != null) {
            listView.setAdapter(this.adapter);
        }

        View selectLayout = this.findViewById(R.id.laySelect);
        if (selectLayout != null) {
            // Mode 303033 hides the select row, so in that mode a result can only come from
            // tapping a file.
            selectLayout.setVisibility((this.mode == 303033) ? View.GONE : View.VISIBLE);
        }
        Button selectButton = this.findViewById(R.id.btnSelect);
        if (selectButton != null) {
            // Select returns the current folder with no file name, reading the fields at the
            // moment of the tap.
            selectButton.setOnClickListener(v -> finishWithResult(true, storagePath, dirPath, null));
        }
        Button cancelButton = this.findViewById(R.id.btnCancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> finishWithResult(false, null, null, null));
        }

        if (!StringUtils.isEmpty(this.firstUserMessage)) {
            this.showMessageAlert(this.firstUserMessage);
        }
    }

    AdapterView.OnItemClickListener itemClickListener = (parent, v, position, id) -> {
        if (FileExplorerActivity.this.adapter == null) {
            return;
        }

        // Any tap cancels a pending back-press exit.
        exitPending = false;

        FileItem fileItem = FileExplorerActivity.this.adapter.getItem(position);
        if (fileItem == null) {
            return;
        }

        // A parent tap acts like back but without the exit handling.
        if (fileItem.itemType == FileItem.ItemType.PARENT) {
            FileExplorerActivity.this.navigateUp();
        } else if (fileItem.itemType == FileItem.ItemType.DIRECTORY) {
            String path = FileExplorerActivity.this.dirPath;
            // Adds "/" only when not at the root, e.g. "a" plus "b" gives "a/b", while the root
            // plus "b" gives "b".
            if (!PhrUtils.isEmpty(path)) {
                path += "/";
            }
            path += fileItem.fileName;
            loadDirectory(FileExplorerActivity.this.storagePath, path, true);
        } else if (fileItem.itemType == FileItem.ItemType.FILE) {
            // In mode 303036 file taps do nothing, so the result must come from the select button.
            if (FileExplorerActivity.this.mode == 303036) {
                return;
            }

            FileExplorerActivity.this.finishWithResult(true, FileExplorerActivity.this.storagePath, FileExplorerActivity.this.dirPath, fileItem.fileName);
        }

    };

    private boolean navigateUp() {
        String path = "";
        // Splitting "" gives one empty segment, so a null dirPath behaves like the root.
        String parents[] = "".split("/");
        if (this.dirPath != null) {
            parents = this.dirPath.split("/");
        }

        // Rebuild the path without its last non-empty segment
        StringBuilder builder = new StringBuilder();
        String lastFolder = null;
        // Each segment is appended only after a later one is seen, so the last is dropped, e.g.
        // "a/b/c" becomes "a/b". A one-segment path becomes "" and loads the root.
        for(String parent : parents) {
            if (!PhrUtils.isEmpty(parent)) {
                if (lastFolder != null) {
                    builder.append((builder.length() > 0 ? "/" : "") + lastFolder);
                }
                lastFolder = parent;
            }
        }
        path = builder.toString();
        // hasParent is also the return value: false means the root was just loaded.
        boolean hasParent = !PhrUtils.isEmpty(path);
        this.loadDirectory(this.storagePath, path, hasParent);

        return hasParent;
    }

    private void showMessageAlert(String message) {
        // Shows the shared overlay as a plain notice: the cancel row is hidden and confirm only
        // closes it.
        showCustomAlert(true);
        TextView messageView = this.findViewById(R.id.txtCustomAlertMessage);
        if (messageView != null) {
            messageView.setText(message);
        }

        LinearLayout cancelLayout = this.findViewById(R.id.layCustomAlertCancel);
        if (cancelLayout != null) {
            cancelLayout.setVisibility(View.GONE);
        }
        Button confirmButton = this.findViewById(R.id.btnCustomAlertConfirm);

        if (confirmButton != null) {
            confirmButton.setText(this.getString(R.string.confirm));
            confirmButton.setOnClickListener(v -> {
                showCustomAlert(false);
            });
        }
    }
    private void updateFilePathText(String path) {
        // The label shows the relative path with a leading slash, so the root shows "/".
        String pathStr = "/" + path;
        if (this.filePathView != null) {
            this.filePathView.setText(pathStr);
        }
    }

    private void showCustomAlert(boolean show) {
        // Caches the overlay view on first use; if the layout lacks it, calls do nothing.
        if (this.customAlertLayout == null) {
            RelativeLayout layout = this.findViewById(R.id.layCustomAlert);
            if (layout == null) {
                return;
            }
            this.customAlertLayout = layout;
        }

        this.customAlertLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    static class FileItem {

        /**
         * These constants are compared with ==, and NONE is the type of a new FileItem.
         */
        static class ItemType {
            static int NONE = 0;
            static int DIRECTORY = 1;
            static int FILE = 2;
            static int PARENT = 8;
            static int OTHER = 9;
        }

        String fileName = null;
        int itemType = ItemType.NONE;
    }
}
