/*
 * Runs a diary database backup or restore on a background thread and reports its start and finish
 * through one shared static listener. runBackupTask builds a BackupTask. Its constructor always
 * resolves the live database path, and for mode 5301 only it also opens helpers on both the live
 * database and the target file. doInBackground then hands the work to DiaryMigrator, which either
 * moves entries between those helpers or replaces the database file with the given file. The start
 * and finish hooks call whichever listener is set when each hook runs.
 */
package com.altelio.mydiary.Option;

import android.content.Context;
import android.os.AsyncTask;

import com.altelio.mydiary.database.DatabaseNames;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.backup.DiaryMigrator;

import javax.crypto.SecretKey;

class BackupTaskLauncher {
    public interface TaskListener {
        void onStart();
        void onFinish(boolean isSucc);
    }

    /**
     * Shared by every task; while it is null, start and finish go unreported but the task still
     * runs and returns its result.
     */
    static TaskListener listener = null;

    static void runBackupTask(Context context, String filePath, int mode,
                              SecretKey primaryKey, SecretKey secondaryKey) {
        new BackupTask(context, filePath, mode, primaryKey, secondaryKey).execute((Void) null);
    }

    private static class BackupTask extends AsyncTask<Void, Void, Boolean> {
        int mode = 0;
        SecretKey primaryKey = null;
        SecretKey secondaryKey = null;
        String filePath = "";
        private EncKeyDbHelper dbFile = null;
        private EncKeyDbHelper backupFile = null;
        private String dbPath = "";

        BackupTask(Context ctx, String aFilePath, int aMode,
                   SecretKey priKey, SecretKey secKey) {
            filePath = aFilePath;
            mode = aMode;
            primaryKey = priKey;
            secondaryKey = secKey;

            // 5301: DB 내용을 백업 파일로 옮김
            if(ctx != null) {
                // Any other mode leaves both helpers null; doInBackground reads them only under
                // the same 5301 check and otherwise uses filePath and dbPath.
                if(mode == 5301) {
                    dbFile = new EncKeyDbHelper(ctx, DatabaseNames.getDatabaseName());
                    backupFile = new EncKeyDbHelper(ctx, aFilePath);
                }
            }

            dbPath = FileUtil.getDatabaseFilePath(ctx, DatabaseNames.getDatabaseName());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            DiaryMigrator dbMigrator = new DiaryMigrator();

            if(mode == 5301)
                return dbMigrator.migrateEntries(dbFile, backupFile, primaryKey, secondaryKey);
            else
                return dbMigrator.replaceFile(filePath, dbPath);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(listener != null)
                listener.onFinish(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null)
                listener.onStart();
        }


    }
}
