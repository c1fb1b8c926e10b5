/*
 * Static helpers for copying files, storage and database paths, a storage permission check and
 * logging that runs only in debug builds. isDebuggable looks up the app's debuggable flag once and
 * caches it in the static debugState, and debugLog relies on it. Each method is independent and
 * stateless apart from that cache.
 */
package com.altelio.main.storage;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil
{
    // 1090: not checked yet, 1091: debuggable, 1092: not debuggable
    private static int debugState = 1090;

    /**
     * Copies one byte per read and write call. Without the append flag, FileOutputStream truncates
     * an existing destination. Any IOException, including a missing source, is printed and turns
     * into false.
     */
    public static boolean copyFile(String src, String dst)
    {
        boolean copied = true;
        try
        {
            File in = new File(src);
            File out = new File(dst);

            try (FileInputStream fis = new FileInputStream(in);
                 FileOutputStream fos = new FileOutputStream(out))// for append 2nd param : true
            {
                int c;
                while ((c = fis.read()) != -1)
                {
                    fos.write(c);
                }
            }
        }
        catch(IOException ie)
        {
            copied = false;
            ie.printStackTrace();
        }

        return copied;
    }

    public static String getAppName(Context context)
    {
        return context.getString(R.string.default_app_my_name);
    }

    /**
     * Returns null for a null context or when external storage is not mounted; the context is
     * otherwise unused.
     */
    public static String getExternalStoragePath(Context context)
    {
        String path = null;

        if (context == null)
            return path;

        String sdState = android.os.Environment.getExternalStorageState();

        if (sdState.equals(android.os.Environment.MEDIA_MOUNTED))
            path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();

        return path;
    }

    /**
     * Returns null for an empty name; otherwise the context must be non-null.
     */
    public static String getDatabaseFilePath(Context context, String dbFileName)
    {
        if (PhrUtils.isEmpty(dbFileName))
            return null;

        return context.getDatabasePath(dbFileName).getAbsolutePath();

    }

    public static boolean hasWriteStoragePermission(Context context)
    {
        // A null context reports true, as if the permission were granted.
        if (context == null)
            return true;

        int res = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (res != PackageManager.PERMISSION_GRANTED)
            return false;

        return true;
    }

    public static boolean isDebuggable(Context context)
    {
        // A null context or a failed package lookup returns false without caching, so a later call
        // with a valid context still does the lookup. After one successful lookup the cached value
        // is returned for every context.
        if (debugState == 1090)
        {
            if (context == null)
                return false;

            boolean isDebug = false;
            PackageManager manager = context.getPackageManager();
            try
            {
                ApplicationInfo appInfo = manager.getApplicationInfo(context.getPackageName(), 0);
                isDebug = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }

            debugState = (isDebug) ? 1091 : 1092;
            return isDebug;
        }

        if (debugState == 1091) return true;
        else return false;
    }

    /**
     * Only checks existence; a directory at the path also returns true.
     */
    public static boolean fileExists(String pathName)
    {
        File file = new File(pathName);
        return file.exists();
    }

    /**
     * Writes nothing unless the app is debuggable, so a null context before the first successful
     * check suppresses the log line.
     */
    public static void debugLog(Context context, String tag, String msg)
    {
        if (!isDebuggable(context))
            return;

        Log.d(tag, msg);
    }

}
