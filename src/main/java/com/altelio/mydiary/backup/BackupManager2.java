/*
 * Finds and handles diary backup files: listBackups scans a folder named after the app under
 * external storage and keeps names ending in .mdl. copyBackup copies one backup to a new path, and
 * deleteLocalBackup deletes the database file found through FileUtil and DatabaseNames, reporting
 * the outcome as an int code. No state is kept between calls.
 */
package com.altelio.mydiary.backup;

import android.content.Context;

import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.database.DatabaseNames;

import java.io.File;
import java.util.ArrayList;

public class BackupManager2
{
    /**
     * Inner, non-static class, so each instance belongs to a BackupManager2; listBackups creates
     * them and fills in only the bare file name, not a path.
     */
    public class BackupFile
    {
        public String fileName = null;
    }

    /**
     * Takes the text from the last dot on and compares it to .mdl ignoring case: "a.b.MDL" passes,
     * "a.mdl.txt" gives ".txt" and fails, and a name with no dot fails.
     */
    private boolean isMdlFile(final String fileName)
    {
        if(fileName == null)
        {
            return false;
        }

        if(fileName.length() < 1)
        {
            return false;
        }

        int dotIndex = fileName.lastIndexOf(".");

        if(dotIndex < 0)
        {
            return false;
        }

        String extension = fileName.substring(dotIndex);

        if(extension.equalsIgnoreCase(".mdl") == false)
        {
            return false;
        }

        return true;
    }

    // In 이 되면, 이미 있으면 안된다.
    public boolean copyBackup(final String inBackupFilePath, final String outBackupFilePath)
    {
        if(inBackupFilePath == null || inBackupFilePath.length() < 1)
        {
            return false;
        }

        File outFile = new File(outBackupFilePath);
        // An existing output file stops the copy, so an earlier backup is never overwritten;
        // otherwise the result is whatever FileUtil.copyFile returns.
        if(outFile.exists() == true)
        {
            return false;
        }

        return FileUtil.copyFile(inBackupFilePath, outBackupFilePath);
    }

    public int deleteLocalBackup(Context context)
    {
        String localBackupFilePath = FileUtil.getDatabaseFilePath(context, DatabaseNames.getDatabaseName());

        if(localBackupFilePath == null)
        {
            return 3020;
        }

        File localBackupFile = new File(localBackupFilePath);

        // 3016 when the file is absent, 3015 when delete fails, and 3020 both when no path is
        // found and after a successful delete.
        if(localBackupFile.exists() == false)
        {
            return 3016;
        }

        boolean result = localBackupFile.delete();

        if(result == false)
        {
            return 3015;
        }

        return 3020;
    }

    public ArrayList<BackupFile> listBackups(Context context)
    {
        String rootPath = FileUtil.getExternalStoragePath(context);

        if(rootPath == null)
        {
            return null;
        }

        ArrayList<BackupFile> backupList = new ArrayList<>();

        String backupFolderPath = rootPath + "/" + FileUtil.getAppName(context);

        File backupFolder = new File(backupFolderPath);

        File[] backupFiles = backupFolder.listFiles();

        if(backupFiles == null)
        {
            return null;
        }

        for(File backupFile : backupFiles)
        {
            String fileName = backupFile.getName();

            if(isMdlFile(fileName) == false)
            {
                continue;
            }

            BackupFile tempFile = new BackupFile();
            tempFile.fileName = fileName;

            backupList.add(tempFile);
        }

        // An empty result is turned into null, so callers never get an empty list and must test
        // for null.
        if(backupList.size() < 1)
        {
            backupList = null;
        }

        return backupList;
    }
}
