/*
 * Starts a PIN login, or a refresh of an existing login, against an encrypted-key database on a
 * background thread and reports the result through one static listener. login and refreshLogin
 * reject an empty PIN or a missing database file at once by returning false; otherwise they queue
 * an AsyncTask on the shared thread-pool executor. Each task calls listener.onStart before its
 * work and hands the resulting CryptoSettings to the listener on the main thread. The listener is
 * read when each callback fires, not when the task is created, so it should be set before calling
 * and left in place until the result arrives.
 */
package com.altelio.main.login;

import android.content.Context;
import android.os.AsyncTask;

import common.security.account.AccountService;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.storage.FileUtil;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.model.CryptoSettings;

class LoginHelper {

    /**
     * Returns true once the task is queued, not when login succeeds; the result arrives later via
     * listener.onLoginResult.
     */
    static boolean login(Context context, String pin, String dbPath) {
        // A false return here means nothing was queued and no listener callback will follow, so
        // callers must handle this case themselves.
        if (PhrUtils.isEmpty(pin))
            return false;
        if (!FileUtil.fileExists(dbPath))
            return false;
        LoginTask task = new LoginTask(context, pin, dbPath);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    static boolean refreshLogin(Context context, String pin, String dbPath) {
        if (PhrUtils.isEmpty(pin))
            return false;
        if (!FileUtil.fileExists(dbPath))
            return false;
        // The refresh task reports its result through listener.onLoginRefreshed, not
        // onLoginResult.
        RefreshLoginTask task = new RefreshLoginTask(context, pin, dbPath);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    public interface LoginCallback {
        void onStart();

        void onLoginResult(CryptoSettings settings);

        void onLoginRefreshed(CryptoSettings settings);
    }

    /**
     * Shared by both task kinds; when it is null, onStart and the result are dropped without
     * notice.
     */
    static LoginCallback listener;

    private static class LoginTask extends AsyncTask<Void, Void, CryptoSettings> {
        private EncKeyDbHelper connection;
        private String pin;

        LoginTask(Context context, String pin, String path) {
            this.pin = pin;
            this.connection = new EncKeyDbHelper(context, path);
        }

        @Override
        protected CryptoSettings doInBackground(Void... params) {
            if (this.connection == null) {
                CryptoSettings setting = new CryptoSettings();
                setting.version = 0x23aa;
                setting.password = "Error";
                return setting;
            } else {
                // Runs on a worker thread, so the account lookup never blocks the UI; whatever it
                // returns, including null, goes unchanged to onPostExecute.
                return AccountService.login(this.connection, pin);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground starts, so onStart can
            // touch views.
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onPostExecute(CryptoSettings settings) {
            super.onPostExecute(settings);
            if (listener != null) {
                listener.onLoginResult(settings);
            }
        }
    }

    private static class RefreshLoginTask extends AsyncTask<Void, Void, CryptoSettings> {
        private EncKeyDbHelper connection;
        private String pin;

        RefreshLoginTask(Context context, String pin, String path) {
            this.pin = pin;
            this.connection = new EncKeyDbHelper(context, path);
        }

        @Override
        protected CryptoSettings doInBackground(Void... params) {
            // Same worker-thread path as LoginTask, but it calls the account service's refresh
            // entry point with the same connection and PIN.
            return AccountService.refreshLogin(this.connection, pin);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        protected void onPostExecute(CryptoSettings settings) {
            super.onPostExecute(settings);
            if (listener != null) {
                listener.onLoginRefreshed(settings);
            }
        }
    }
}
