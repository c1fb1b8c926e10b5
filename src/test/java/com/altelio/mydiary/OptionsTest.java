/*
 * Robolectric tests that drive the diary's option screens through backup, restore, the file
 * explorer, the backup list, database initialisation, the about screen and the file replacer,
 * checking toasts, result codes and the database contents. Before each test, a shared secret key
 * is set and external storage is mounted with a MyDiary folder. Helpers then write entries into
 * the app database or into backup files in that folder, and read titles back either from the
 * database or from the list screen. The Flow helpers launch an activity, take the one it started
 * with next, and hand a finished activity's result back to its caller. Each test chains these
 * calls in the order the app opens its screens.
 */
package com.altelio.mydiary;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.altelio.Flow.click;
import static com.altelio.Flow.giveResult;
import static com.altelio.Flow.launch;
import static com.altelio.Flow.next;
import static com.altelio.Flow.shown;
import static com.altelio.Flow.text;
import static com.altelio.Flow.type;
import static com.altelio.Flow.typePin;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altelio.Flow;
import com.altelio.file_explorer.FileExplorerActivity;
import com.altelio.main.MainActivity;
import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.login.UserLogin3_Activity;
import com.altelio.mydiary.Backup.BackupActivity;
import com.altelio.mydiary.Option.About.AboutActivity;
import com.altelio.mydiary.Option.OptionActivity;
import com.altelio.mydiary.backup.DiaryMigrator;
import com.altelio.mydiary.database.DatabaseNames;
import com.altelio.mydiary.model.DiaryEntry;

import androidx.test.platform.app.InstrumentationRegistry;

import common.security.account.AccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Granted by grant() and passed back to onRequestPermissionsResult, in the same order as the
     * two grant results given there.
     */
    private static final String[] STORAGE = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    /**
     * Resolved once and shared by write(DB, ...), dbTitles() and dbFile(), so they all point at
     * the app's own diary database.
     */
    private static final String DB = DatabaseNames.getDatabaseName();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The MyDiary folder under the mounted external storage: backups are written here, and the
     * explorer and the backup list read from it.
     */
    private File folder;

    @Before
    public void mountedStorage() {
        // secretKey is a static shared field. Setting it before each test means the entries
        // written here and the entries read by the app screens use one key.
        SharedKeyHolder.secretKey = AccountService.makeSecretKey("12345678901234567890123456789012");
        // The storage state is set to mounted before the folder is built from the external storage
        // directory; mkdirs makes sure the folder exists even when a test writes nothing into it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "MyDiary");
        folder.mkdirs();
    }

    private void grant() {
        // Most tests call this first, so no permission prompt appears. backupToTheAppFolder calls
        // it only after checking the request, so that the request path is exercised too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private File dbFile() {
        // The database file as the context resolves it; backupToTheAppFolder compares it byte for
        // byte with the backup, and initialiseDeletesTheDiary checks that it is gone.
        return context.getDatabasePath(DB);
    }

    /** Writes an entry into the diary database at path: the app's own, or a backup's. */
    private void write(String path, String title) {
        DiaryEntry entry = new DiaryEntry();
        entry.title = title;
        entry.note = "note";
        entry.createdAt = Calendar.getInstance();
        // Both timestamps share one Calendar object.
        entry.modifiedAt = entry.createdAt;
        // The same helper is given either the DB name or the absolute path of a backup file, which
        // is how backups are filled with entries.
        EncKeyDbHelper db = new EncKeyDbHelper(context, path);
        // The insert result is asserted, so a failed write stops the test here instead of
        // surfacing as a wrong title later.
        assertTrue(db.diaryDatabase.insertEntry(db, entry, 1, SharedKeyHolder.secretKey));
    }

    /** A backup in the app folder holding one entry, locked with pin unless it is null. */
    private void backup(String name, String title, String pin) {
        // An absolute path inside folder, so the file is placed among the backups rather than next
        // to the app database.
        String path = new File(folder, name).getAbsolutePath();
        write(path, title);
        // With a null pin this step is skipped, and restoring the file goes straight to success
        // without the pin pad.
        if (pin != null) AccountService.refreshLogin(new EncKeyDbHelper(context, path), pin);
    }

    private String dbTitles() {
        EncKeyDbHelper db = new EncKeyDbHelper(context, DB);
        StringBuilder titles = new StringBuilder();
        // Titles are joined with no separator, so one entry yields its bare title and an empty
        // database yields "".
        for (DiaryEntry entry : db.diaryDatabase.getEntriesPage(db, 1, 0, 30, SharedKeyHolder.secretKey)) titles.append(entry.title);
        return titles.toString();
    }

    private static String listTitles(ListActivity list) {
        StringBuilder titles = new StringBuilder();
        // The list screen's adapter mixes header rows with entries; headers are skipped so only
        // entry titles are compared.
        ListAdapter adapter = ((ListView) list.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            DiaryEntry row = (DiaryEntry) adapter.getItem(i);
            if (!row.isHeader) titles.append(row.title);
        }
        return titles.toString();
    }

    /** The rows as the screen shows them. */
    private static List<String> rows(Activity activity, int textId) {
        ListView listView = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            // Each row view is built fresh through getView with no recycled view, so the text is
            // read as the adapter binds it, in adapter order.
            rows.add(((TextView) listView.getAdapter().getView(i, null, listView).findViewById(textId)).getText().toString());
        }
        return rows;
    }

    private static void tap(Activity activity, int textId, String row, boolean longPress) {
        ListView listView = activity.findViewById(R.id.listView);
        // The row's position is found by its visible text and used both as the position and as the
        // id.
        int at = rows(activity, textId).indexOf(row);
        // A long press calls the listener directly, while a short tap goes through
        // performItemClick. Flow.idle then runs the queued work so that dialogs, toasts and
        // started activities can be checked.
        if (longPress) listView.getOnItemLongClickListener().onItemLongClick(listView, null, at, at);
        else listView.performItemClick(null, at, at);
        Flow.idle();
    }

    private ListActivity openList() throws Exception {
        // MainActivity hands on to the list screen, and next returns that started activity.
        return next(launch(new Intent(context, MainActivity.class)));
    }

    private static OptionActivity openOptions(ListActivity list) throws Exception {
        click(list, R.id.btnOption);
        return next(list);
    }

    /** Back from the options screen to the list, which reloads as it resumes. */
    private static void backToList(OptionActivity options, ListActivity list) {
        options.onBackPressed();
        // The result is given to the list before its resume is driven, so the list has the options
        // result when it resumes.
        giveResult(options, list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        Flow.idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static int result(Activity activity) {
        // The result code recorded by the shadow from setResult, which is how each screen's
        // outcome is checked after it closes.
        return shadowOf(activity).getResultCode();
    }

    private BackupActivity openBackup(int mode) throws Exception {
        // The mode is chosen by the caller: 101 for the backup tests and 201 for the PIN restore.
        return launch(new Intent(context, BackupActivity.class).putExtra("mode_type", mode));
    }

    @Test
    public void backupToTheAppFolder() throws Exception {
        write(DB, "Kept");
        OptionActivity options = openOptions(openList());
        click(options, R.id.btnDBBackup);
        // Storage is not granted yet, so the click asks for it with request code 1001 instead of
        // opening the backup screen.
        assertEquals(1001, shadowOf(options).getLastRequestedPermission().requestCode);
        // Anything started before the grant is dropped, so next(options) below returns the
        // activity opened by the permission result.
        shadowOf(options).clearNextStartedActivities();
        grant();
        options.onRequestPermissionsResult(1001, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        BackupActivity backup = next(options);
        // The backup screen opens the explorer at once, and the explorer shows its prompt alert
        // before the folder listing.
        FileExplorerActivity explorer = next(backup);
        assertEquals(context.getString(R.string.select_backup_folder_path), text(explorer, R.id.txtCustomAlertMessage));
        click(explorer, R.id.btnCustomAlertConfirm);
        assertEquals(context.getString(R.string.select_folder), text(explorer, R.id.txtTitle));
        // The explorer starts in the MyDiary folder, with its path shown from the storage root.
        assertEquals("/MyDiary", text(explorer, R.id.txtFilePath));
        click(explorer, R.id.btnSelect);
        giveResult(explorer, backup);

        assertEquals("MyDiary", text(backup, R.id.editFilePath));
        String name = text(backup, R.id.editFileName);
        // The default name is the prefix, fourteen digits and the .mdl extension.
        assertTrue(name, name.matches("MyDiary_backup_\\d{14}\\.mdl"));
        click(backup, R.id.btnConfirm);
        assertEquals(context.getString(R.string.msg_backup_success), toast());
        assertEquals(Activity.RESULT_OK, result(backup));
        // The backup is a byte-for-byte copy of the database file.
        assertArrayEquals(Files.readAllBytes(dbFile().toPath()), Files.readAllBytes(new File(folder, name).toPath()));
    }

    @Test
    public void backupNameIsCheckedAndNoFileOverwritten() throws Exception {
        grant();
        write(DB, "Kept");
        byte[] taken = "taken".getBytes();
        Files.write(new File(folder, "taken.mdl").toPath(), taken);
        BackupActivity backup = openBackup(101);
        FileExplorerActivity explorer = next(backup);
        // Cancelling the explorer leaves no folder chosen, so the confirm below is refused with
        // the folder prompt and the screen stays open.
        click(explorer, R.id.btnCancel);
        giveResult(explorer, backup);
        type(backup, R.id.editFileName, "mine");
        click(backup, R.id.btnConfirm);
        assertEquals(context.getString(R.string.select_backup_folder_path), text(backup, R.id.txtCustomAlertMessage));
        assertFalse(backup.isFinishing());

        click(backup, R.id.btnCustomAlertConfirm);
        click(backup, R.id.btnFilePath);
        explorer = next(backup);
        click(explorer, R.id.btnSelect);
        giveResult(explorer, backup);

        type(backup, R.id.editFileName, "abc");
        click(backup, R.id.btnConfirm);
        // A three-letter name is refused with the minimum-length message, which is formatted with
        // 4.
        assertEquals(String.format(context.getString(R.string.warning_enter_min_text_length), 4), text(backup, R.id.txtCustomAlertMessage));
        assertFalse(backup.isFinishing());

        click(backup, R.id.btnCustomAlertConfirm);
        // The name "taken" ends up on the existing taken.mdl, so the backup fails with
        // RESULT_CANCELED and the earlier bytes are left as they were.
        type(backup, R.id.editFileName, "taken");
        click(backup, R.id.btnConfirm);
        assertEquals(context.getString(R.string.msg_backup_fail), toast());
        assertEquals(Activity.RESULT_CANCELED, result(backup));
        assertArrayEquals(taken, Files.readAllBytes(new File(folder, "taken.mdl").toPath()));
    }

    @Test
    public void restoreFromAFile() throws Exception {
        grant();
        write(DB, "Current");
        backup("old.mdl", "From backup", null);
        ListActivity list = openList();
        OptionActivity options = openOptions(list);
        click(options, R.id.btnDBRestore);

        BackupActivity restore = next(options);
        FileExplorerActivity explorer = next(restore);
        assertEquals(context.getString(R.string.select_restore_file_path), text(explorer, R.id.txtCustomAlertMessage));
        // In this restore path the explorer hides Select; a file is picked by tapping its row
        // instead.
        assertFalse(shown(explorer, R.id.btnSelect));
        tap(explorer, R.id.txtTitle, "old.mdl", false);
        giveResult(explorer, restore);
        // The picked file is shown relative to storage, without a leading slash.
        assertEquals("MyDiary/old.mdl", text(restore, R.id.editFilePath));

        click(restore, R.id.btnConfirm);
        assertEquals(context.getString(R.string.option_alert_msg_restore_db), text(restore, R.id.txtCustomAlertMessage));
        click(restore, R.id.btnCustomAlertConfirm);
        assertEquals(context.getString(R.string.msg_restored), toast());
        assertEquals(Activity.RESULT_OK, result(restore));

        giveResult(restore, options);
        backToList(options, list);
        // Only the backup's title is left, so the restore replaced the current diary rather than
        // adding to it.
        assertEquals("From backup", listTitles(list));
    }

    @Test
    public void backupWithPinRestoresAfterTheRightPin() throws Exception {
        grant();
        write(DB, "Current");
        backup("locked.mdl", "Locked", "2468");
        BackupActivity restore = openBackup(201);
        FileExplorerActivity explorer = next(restore);
        tap(explorer, R.id.txtTitle, "locked.mdl", false);
        giveResult(explorer, restore);
        click(restore, R.id.btnConfirm);
        click(restore, R.id.btnCustomAlertConfirm);

        UserLogin3_Activity pad = next(restore);
        typePin(pad, "1357");
        click(pad, R.id.btnKeyConfirm);
        // A wrong pin keeps the pad open and leaves the database as it was, as the next line
        // checks.
        assertFalse(pad.isFinishing());
        assertEquals("Current", dbTitles());
        typePin(pad, "2468");
        click(pad, R.id.btnKeyConfirm);
        giveResult(pad, restore);
        assertEquals(context.getString(R.string.msg_restored), toast());
        assertEquals("Locked", dbTitles());

        // The second half restores through the backup list in the options screen. That path also
        // opens the pin pad after the confirm alert, and reports restore_success rather than
        // msg_restored.
        backup("locked2.mdl", "Locked again", "1122");
        OptionActivity options = launch(new Intent(context, OptionActivity.class));
        click(options, R.id.btnRestoreList);
        ReStoreActivity list = next(options);
        tap(list, R.id.txtFileName, "locked2.mdl", false);
        giveResult(list, options);
        click(options, R.id.btnCustomAlertConfirm);
        pad = next(options);
        typePin(pad, "1122");
        click(pad, R.id.btnKeyConfirm);
        giveResult(pad, options);
        assertEquals(context.getString(R.string.restore_success), toast());
        assertEquals("Locked again", dbTitles());
    }

    @Test
    public void explorerListsSortsAndMoves() throws Exception {
        grant();
        new File(folder, "a_dir").mkdirs();
        new File(folder, "b_dir").mkdirs();
        for (String name : new String[]{"b_dir/inner.mdl", "z.mdl", "c.txt", ".hidden.mdl"}) {
            Files.write(new File(folder, name).toPath(), name.getBytes());
        }
        FileExplorerActivity explorer = next(openBackup(101));
        // The expected order is the parent entry "...", then .mdl files, then folders with a
        // "(Dir) " prefix. The .txt file and the file whose name starts with a dot are not listed.
        List<String> top = Arrays.asList("...", "z.mdl", "(Dir) b_dir", "(Dir) a_dir");
        assertEquals(top, rows(explorer, R.id.txtTitle));
        tap(explorer, R.id.txtTitle, "z.mdl", false);
        // Tapping a file in backup mode does not close the explorer.
        assertFalse(explorer.isFinishing());

        tap(explorer, R.id.txtTitle, "(Dir) b_dir", false);
        assertEquals("/MyDiary/b_dir", text(explorer, R.id.txtFilePath));
        assertEquals(Arrays.asList("...", "inner.mdl"), rows(explorer, R.id.txtTitle));
        // "..." goes up one level, and the listing matches the first one again.
        tap(explorer, R.id.txtTitle, "...", false);
        assertEquals("/MyDiary", text(explorer, R.id.txtFilePath));
        assertEquals(top, rows(explorer, R.id.txtTitle));

        explorer.onBackPressed();
        // Back from MyDiary moves to its parent folder, whose listing contains MyDiary; only a
        // second back closes the explorer, with RESULT_CANCELED.
        assertTrue(rows(explorer, R.id.txtTitle).contains("(Dir) MyDiary"));
        assertFalse(explorer.isFinishing());
        explorer.onBackPressed();
        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, result(explorer));
    }

    @Test
    public void restoreFromTheBackupList() throws Exception {
        // No grant() here: this path reaches the backup list and restores without a permission
        // step.
        write(DB, "Current");
        backup("listed.mdl", "Listed", null);
        ListActivity list = openList();
        OptionActivity options = openOptions(list);
        click(options, R.id.btnRestoreList);

        ReStoreActivity backups = next(options);
        assertEquals(Collections.singletonList("listed.mdl"), rows(backups, R.id.txtFileName));
        tap(backups, R.id.txtFileName, "listed.mdl", false);
        giveResult(backups, options);
        assertEquals(context.getString(R.string.option_alert_msg_restore_db), text(options, R.id.txtCustomAlertMessage));
        click(options, R.id.btnCustomAlertConfirm);
        assertEquals(context.getString(R.string.restore_success), toast());

        backToList(options, list);
        assertEquals("Listed", listTitles(list));
    }

    @Test
    public void backupListShowsMdlFilesDeletesAndClosesWhenEmpty() throws Exception {
        for (String name : new String[]{"one.mdl", "two.MDL", "note.txt", "mdl"}) {
            Files.write(new File(folder, name).toPath(), name.getBytes());
        }
        ReStoreActivity backups = launch(new Intent(context, ReStoreActivity.class));
        List<String> rows = rows(backups, R.id.txtFileName);
        // Sorted because the test does not depend on the list's own order.
        Collections.sort(rows);
        // Names ending in .mdl are listed in either case; "note.txt" and the bare "mdl" are not.
        assertEquals(Arrays.asList("one.mdl", "two.MDL"), rows);

        tap(backups, R.id.txtFileName, "one.mdl", true);
        assertEquals(context.getString(R.string.list_cell_delete_message), text(backups, R.id.txtCustomAlertMessage));
        // Cancelling the delete alert keeps the file on disk.
        click(backups, R.id.btnCustomAlertCancel);
        assertTrue(new File(folder, "one.mdl").exists());
        tap(backups, R.id.txtFileName, "one.mdl", true);
        click(backups, R.id.btnCustomAlertConfirm);
        assertFalse(new File(folder, "one.mdl").exists());
        assertEquals(Collections.singletonList("two.MDL"), rows(backups, R.id.txtFileName));

        tap(backups, R.id.txtFileName, "two.MDL", true);
        click(backups, R.id.btnCustomAlertConfirm);
        assertEquals(context.getString(R.string.no_backup_data), toast());
        assertTrue(backups.isFinishing());
        // Deleting the last backup closes the list with the no_backup_data toast and result code
        // 401.
        assertEquals(401, result(backups));
    }

    @Test
    public void initialiseDeletesTheDiary() throws Exception {
        write(DB, "Gone");
        ListActivity list = openList();
        OptionActivity options = openOptions(list);
        click(options, R.id.btnInitDB);
        assertEquals(context.getString(R.string.option_alert_msg_initdb), text(options, R.id.txtCustomAlertMessage));
        click(options, R.id.btnCustomAlertConfirm);
        // Confirming deletes the database file itself.
        assertFalse(dbFile().exists());
        assertEquals(context.getString(R.string.msg_init_success), toast());

        click(options, R.id.btnInitDB);
        click(options, R.id.btnCustomAlertConfirm);
        // A second initialise finds no file and reports msg_init_already instead.
        assertEquals(context.getString(R.string.msg_init_already), toast());

        backToList(options, list);
        assertEquals(Activity.RESULT_OK, result(options));
        // After the list reloads, it shows no entries.
        assertEquals("", listTitles(list));
    }

    @Test
    public void aboutVersionsAndProApp() throws Exception {
        ListActivity list = openList();
        OptionActivity options = openOptions(list);
        assertEquals("Ver 1.0", text(options, R.id.textAppVersion));
        assertEquals("( Build ver 1 )", text(options, R.id.textAppBuildVersion));

        click(options, R.id.btnAbout);
        AboutActivity about = next(options);
        click(about, R.id.btnConfirm);
        assertTrue(about.isFinishing());

        click(options, R.id.btnMoveProApp);
        // The pro-app button starts a VIEW intent to the store page, which is checked without
        // leaving the screen.
        Intent market = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.altelio.mydiarypro", market.getDataString());

        options.onBackPressed();
        assertTrue(options.isFinishing());
        giveResult(options, list);
        // The list stays open after options returns its result.
        assertFalse(list.isFinishing());
    }

    @Test
    public void replaceKeepsTheDiaryWhenTheBackupIsMissing() throws Exception {
        write(DB, "Kept");
        // A missing source returns false, and the existing diary is still readable afterwards.
        assertFalse(new DiaryMigrator().replaceFile(new File(folder, "missing.mdl").getPath(), dbFile().getPath()));
        assertEquals("Kept", dbTitles());
        // A backup that cannot be read: the copy fails and the diary stays.
        assertFalse(new DiaryMigrator().replaceFile(folder.getPath(), dbFile().getPath()));
        assertEquals("Kept", dbTitles());
    }
}
