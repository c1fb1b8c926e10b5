/*
 * Runs the backup and restore copies off the UI thread with AsyncTask and reports back through one
 * static TaskListener. Each start method stores the callback, then executes a task with the
 * database path and the backup file path in that order. onPreExecute calls onStart, doInBackground
 * does the copy, and onPostExecute reports the Boolean outcome and clears the listener. Restore
 * hands the two paths to its worker in the opposite order from backup.
 */
package com.altelio.mydiary.Backup;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.altelio.mydiary.backup.BackupManager2;
import com.altelio.mydiary.backup.DiaryMigrator;

@SuppressWarnings("HardCodedStringLiteral")
@SuppressLint("StaticFieldLeak")
class BackupTaskRunner {

    /**
     * Static and overwritten by each start call, so a second task replaces the first task's
     * listener. It holds onto the activity until its task is done, and is cleared then.
     */
    private static TaskListener listener = null;

    static void startBackup(String databasePath, String backupFilePath, TaskListener callback) {
        // Must be stored before execute, because onPreExecute runs on the calling thread inside
        // execute and reads it.
        listener = callback;

        // Executes the task with the specified parameters.
        new BackupTask().execute(databasePath, backupFilePath);
    }

    static void startRestore(String databasePath, String backupFilePath, TaskListener callback) {
        listener = callback;

        new RestoreTask().execute(databasePath, backupFilePath);
    }

    @SuppressWarnings("SameParameterValue")
    static class BackupTask extends AsyncTask<String, Void, Boolean> {

        // Worker thread
        @Override
        protected Boolean doInBackground(String... params) {

            // Missing parameters or a null database path report failure without touching any file.
            if (params == null) return Boolean.FALSE;
            if (params.length < 2) return Boolean.FALSE;
            if (params[0] == null) return Boolean.FALSE;

            String databasePath = params[0];
            String backupFilePath = params[1];

            BackupManager2 backupManager = new BackupManager2();
            return backupManager.copyBackup(databasePath, backupFilePath);
        }

        // UI thread
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null) listener.onStart();
        }

        // UI thread
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // A null result counts as failure.
            boolean isSuccess = (result != null) ? result : false;
            if (listener != null) listener.onBackupDone(isSuccess);
            listener = null;
        }
    }

    @SuppressWarnings("SameParameterValue")
    static class RestoreTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            if (params == null) return Boolean.FALSE;
            if (params.length < 2) return Boolean.FALSE;
            if (params[0] == null) return Boolean.FALSE;

            String databasePath = params[0];
            String backupFilePath = params[1];

            DiaryMigrator diaryMigrator = new DiaryMigrator();
            // The backup file path goes first and the database path second, the reverse of the
            // order BackupTask uses.
            return diaryMigrator.replaceFile(backupFilePath, databasePath);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (listener != null) listener.onStart();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            boolean isSuccess = (result != null) ? result : false;
            if (listener != null) listener.onRestoreDone(isSuccess);
            listener = null;
        }
    }

    /**
     * onStart comes before the work, then the done callback for that task type, both on the UI
     * thread.
     */
    public interface TaskListener {
        void onStart();
        void onBackupDone(boolean isSuccess);
        void onRestoreDone(boolean isSuccess);
    }
}
