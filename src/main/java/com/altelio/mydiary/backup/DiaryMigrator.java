/*
 * Copies diary data between two encrypted stores: migrateEntries reads every table of the source,
 * decrypting with one key, and writes the entries to the destination encrypted with another.
 * replaceFile swaps a file on disk for a copy of another; neither method keeps state.
 */
package com.altelio.mydiary.backup;

import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.main.storage.FileUtil;
import com.altelio.mydiary.database.DiaryDatabase;
import com.altelio.mydiary.model.DiaryEntry;

import java.io.File;
import java.util.ArrayList;

import javax.crypto.SecretKey;

public class DiaryMigrator
{
    public boolean migrateEntries(final EncKeyDbHelper destination, final EncKeyDbHelper source, final SecretKey sourceKey, final SecretKey destinationKey)
    {
        if(destination == null || source == null)
        {
            return false;
        }

        // Each table's number serves as the page type for both the read from the source and the
        // insert into the destination.
        ArrayList<DiaryDatabase.DiaryTable> tables = source.diaryDatabase.getTables(source);

        if(tables == null)
        {
            return false;
        }

        for(DiaryDatabase.DiaryTable table : tables)
        {
            if(table == null)
            {
                continue;
            }

            int pageType = table.tableNumber;

            ArrayList<DiaryEntry> allSourceEntries = source.diaryDatabase.getAllEntries(source, pageType, sourceKey);

            // Null tables and tables that give no entries are skipped without stopping the loop.
            if(allSourceEntries == null || allSourceEntries.size() < 1)
            {
                continue;
            }

            destination.diaryDatabase.insertEntries(destination, allSourceEntries, pageType, destinationKey);
        }

        // True tells only that the table list could be read; it says nothing about how the inserts
        // went.
        return true;
    }

    /**
     * Copies to a file beside the destination first, so a failed copy leaves the old file as it
     * was; only then is the old file deleted and the copy put in its place.
     */
    public boolean replaceFile(final String srcFilePath, final String dstFilePath)
    {
        if(PhrUtils.isEmpty(srcFilePath) == true || PhrUtils.isEmpty(dstFilePath) == true)
        {
            return false;
        }

        if(new File(srcFilePath).exists() == false)
        {
            return false;
        }

        File dstFile = new File(dstFilePath);
        // The temporary copy sits beside the target with .tmp added, so /x/a.db becomes
        // /x/a.db.tmp and the final rename stays in one folder.
        File tmpFile = new File(dstFilePath + ".tmp");

        if(FileUtil.copyFile(srcFilePath, tmpFile.getPath()) == false)
        {
            // A partly written temporary file is removed before failure is reported.
            tmpFile.delete();
            return false;
        }

        if(dstFile.exists() == true)
        {
            if(dstFile.delete() == false)
            {
                return false;
            }
        }

        return tmpFile.renameTo(dstFile);
    }
}
