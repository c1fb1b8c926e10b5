/*
 * Runs alarm loading and deleting on AsyncTask's thread pool, each task opening its own database
 * helper and closing it when its background work ends. Results reach the caller through one static
 * TasksListener that every loadAlarms or deleteAlarms call overwrites, so a task still running
 * reports to the latest listener. Each task calls the listener's started method before its
 * background work and the loaded or deleted method after it, both on the main thread.
 */
package com.altelio.mydiary.Option.AlarmTimer;

import android.content.Context;
import android.os.AsyncTask;

import com.altelio.mydiary.database.DatabaseNames;

import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.model.DiaryDate;

import java.util.ArrayList;

class AlarmTimerTasks {

    public interface TasksListener {
        public void onLoadStarted();
        public void onAlarmsLoaded(ArrayList<DiaryDate> alarms);
        public void onDeleteStarted();
        public void onAlarmsDeleted(ArrayList<DiaryDate> alarms);
    }

    private static TasksListener listener = null;

    private static class LoadAlarmsTask extends AsyncTask<Void, Void, ArrayList<DiaryDate> > {
        private EncKeyDbHelper database;

        /**
         * The helper is built on the calling thread and used only in doInBackground.
         */
        LoadAlarmsTask(Context context) {
            database = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        }

        @Override
        protected ArrayList<DiaryDate> doInBackground(Void... voids) {
            ArrayList<DiaryDate> items = database.diaryDatabase.getAlarms();
            // Closing right after the read ends the connection before the results go back to the
            // main thread.
            database.close();
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<DiaryDate> items) {
            super.onPostExecute(items);

            if(listener != null) {
                listener.onAlarmsLoaded(items);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onLoadStarted();
            }
        }
    }

    private static class DeleteAlarmsTask extends AsyncTask<Void, Void, Void> {
        private EncKeyDbHelper database;
        private ArrayList<DiaryDate> alarms;

        /**
         * Copies the list so callers can change theirs while the delete runs; a null list gives an
         * empty copy and deletes nothing.
         */
        DeleteAlarmsTask(Context context, ArrayList<DiaryDate> alarms) {
            database = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());

            this.alarms = new ArrayList<DiaryDate>();
            if(alarms != null) {
                this.alarms.addAll(alarms);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if(database != null) {
                if (alarms != null) {
                    for (DiaryDate alarm : alarms) {
                        if (alarm == null) {
                            continue;
                        }

                        // year carries the alarm index used as the delete key; null entries are
                        // skipped.
                        database.diaryDatabase.deleteAlarm(alarm.year);
                    }
                }
                database.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void resNull) {
            super.onPostExecute(resNull);
            if(listener != null) {
                // Passes back the copied list so the adapter can drop the same rows by index.
                listener.onAlarmsDeleted(alarms);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(listener != null) {
                listener.onDeleteStarted();
            }
        }
    }

    void loadAlarms(Context context, TasksListener newListener) {
        listener = newListener;
        LoadAlarmsTask task = new LoadAlarmsTask(context);
        // THREAD_POOL_EXECUTOR lets this run alongside other tasks instead of waiting in
        // AsyncTask's serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void deleteAlarms(Context context, ArrayList<DiaryDate> alarms, TasksListener newListener) {
        listener = newListener;
        DeleteAlarmsTask task = new DeleteAlarmsTask(context, alarms);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
