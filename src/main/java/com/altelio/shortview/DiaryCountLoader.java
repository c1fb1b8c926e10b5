/*
 * Counts diary entries for the short view off the main thread. startCount launches a CountTask
 * that loads four lists for one page type: today, yesterday, entries matched by month and day, and
 * the current month. It hands them on the main thread to the shared static listener. The listener
 * is read only when the task starts and when it ends, so whichever receiver is set at those
 * moments gets the calls.
 */
package com.altelio.shortview;

import android.content.Context;
import android.os.AsyncTask;

import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.model.DiaryEntry;

import com.altelio.mydiary.database.DatabaseNames;

import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.SecretKey;

class DiaryCountLoader
{
    public interface CountListener
    {
        void onCountStart();
        void onCountResult(final ArrayList<DiaryEntry> todayEntries, final ArrayList<DiaryEntry> yesterdayEntries, final ArrayList<DiaryEntry> sameDayLastYearEntries, final ArrayList<DiaryEntry> monthEntries);
    }

    static void startCount(final Context context, final int pageType, final SecretKey cryptKey)
    {
        // Without a key nothing runs and no listener call is made.
        if(cryptKey == null)
        {
            return;
        }

        // THREAD_POOL_EXECUTOR lets several counts run in parallel instead of queuing behind other
        // AsyncTasks.
        new CountTask(context, pageType, cryptKey).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One shared slot; setting it replaces any earlier listener.
     */
    static CountListener listener = null;

    private static class CountTask extends AsyncTask<Void, Void, Void>
    {
        private int pageType;
        private SecretKey cryptKey;
        private EncKeyDbHelper repository;

        ArrayList<DiaryEntry> todayEntries = null;
        ArrayList<DiaryEntry> yesterdayEntries = null;
        ArrayList<DiaryEntry> sameDayLastYearEntries = null;
        ArrayList<DiaryEntry> monthEntries = null;

        CountTask(final Context context, final int pageType, final SecretKey cryptKey)
        {
            this.pageType = pageType;
            this.cryptKey = cryptKey;

            String account = DatabaseNames.getDatabaseName();
            // The helper is built on the calling thread, for the database named by DatabaseNames.
            repository = new EncKeyDbHelper(context, account);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            Calendar today = Calendar.getInstance();
            int todayYear = today.get(Calendar.YEAR);
            int todayMonth = today.get(Calendar.MONTH);
            int todayDay = today.get(Calendar.DAY_OF_MONTH);

            // The same Calendar is moved back a day after today's parts were read, so month and
            // year roll over: on the first of a month yesterday is the last day of the previous
            // month, and on the first of January it falls in the previous year. MONTH is
            // zero-based, January being 0.
            today.add(Calendar.DATE, -1);
            int yestYear = today.get(Calendar.YEAR);
            int yestMonth = today.get(Calendar.MONTH);
            int yestDay = today.get(Calendar.DAY_OF_MONTH);

            todayEntries = repository.diaryDatabase.getEntriesByDate(repository, todayYear, todayMonth, todayDay, pageType, cryptKey);
            yesterdayEntries = repository.diaryDatabase.getEntriesByDate(repository, yestYear, yestMonth, yestDay, pageType, cryptKey);
            // This query takes yesterday's month and day, not today's.
            sameDayLastYearEntries = repository.diaryDatabase.getEntriesByMonthDay(repository, yestMonth, yestDay, pageType, cryptKey);
            monthEntries = repository.diaryDatabase.getEntriesByMonth(repository, todayYear, todayMonth, pageType, cryptKey);

            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            if(listener != null)
            {
                listener.onCountStart();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            super.onPostExecute(aVoid);

            if(listener != null)
            {
                listener.onCountResult(todayEntries, yesterdayEntries, sameDayLastYearEntries, monthEntries);
            }
        }
    }
}
