/*
 * Gates debug logging and debug toasts on one static flag that setDebugMode turns on only when
 * asked to and the app's own package is marked debuggable. logDebug passes messages through
 * writeLog, which picks Log.d or Log.e by level. Until setDebugMode is called with true on a
 * debuggable build, logDebug and showToast return without output.
 */
package com.altelio.main.phr_util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

public class DebugLog {
    private static final int LOG_VERBOSE = 101;
    private static final int LOG_ERROR = 102;

    /**
     * Starts false, so nothing is logged before setDebugMode runs.
     */
    private static boolean debugEnabled = false;

    public static void logDebug(String tag, String message){
        if( !debugEnabled ) return;
        writeLog(tag, message, LOG_VERBOSE);
    }

    private static void writeLog(String tag, String message, int logLevel){
        if(!debugEnabled) return;

        // Any level other than LOG_ERROR, including unknown ones, is written with Log.d.
        switch(logLevel){
            case LOG_VERBOSE:
            default:
                Log.d(tag, message);
                break;
            case LOG_ERROR:
                Log.e(tag, message);
                break;
        }
    }

    public static void showToast(Context context, String text){
        if(!debugEnabled) return;

        /*
         * Standard Android toast
         * */
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /********************************************
     *  SETTER GETTER DEBUG MODE
     *******************************************/
    public static void setDebugMode(Context context, boolean enabled) {
        // Stays false when enabled is false or the package lookup fails, so a call with false
        // always turns debug output off.
        boolean debugMode = false;
        if (enabled) {
            PackageManager packageManager = context.getPackageManager();
            try {
                ApplicationInfo pInfo = packageManager
                        .getApplicationInfo(context.getPackageName(), 0);
                debugMode = ((pInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            } catch (PackageManager.NameNotFoundException e) {
                // dont print anything
            }
        }
        debugEnabled = debugMode;
    }

    public static boolean isDebugMode(){
        return debugEnabled;
    }
}
