/*
 * Loads diary entries in pages on background tasks and reports to one shared static listener;
 * deletes go through the same listener. loadPage fetches one page, while loadRange fetches pages
 * from the first until the target day is reached. A static loading flag, set when a load task is
 * built and cleared when it finishes, drops any load requested while another runs rather than
 * queueing it. Deletes ignore the flag and run on the thread-pool executor.
 */
package com.altelio.mydiary;

import android.content.Context;
import android.os.AsyncTask;

import com.altelio.mydiary.database.DatabaseNames;

import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.model.DiaryEntry;

import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.SecretKey;

class DiaryLoader {
    private static boolean isLoading() {
        return loading;
    }
    /**
     * Rows per page; in onPostExecute, a result shorter than this marks the end of the data.
     */
    private static int pageSize = 30;
    /**
     * Both constructors set this flag, and onPostExecute clears it.
     */
    private static boolean loading = false;

    /**
     * The callbacks come from AsyncTask's pre- and post-execute hooks, so they run on the main
     * thread. onEntriesLoaded receives the requested year, month and day (each -1 for a plain page
     * load), the end flag and the last page index fetched.
     */
    public interface LoadListener {
        void onLoadStarted();
      public void onEntriesLoaded(ArrayList<DiaryEntry> list, int year, int month, int day, boolean isEndReached, int appendedPage);
      public void onClearRequested(boolean show);
      void onReloadRequested(boolean isSuccess);
    }

    /**
     * Deletes the entry with the given id from the given chapter's table and reports through
     * onReloadRequested.
     */
    private static class DeleteEntryTask extends AsyncTask<Void, Void, Boolean> {

      int entryId = 0;
      int chapter = 0;
      private EncKeyDbHelper repository;

      DeleteEntryTask(Context context, int entryId, int chapter) {
        this.entryId = entryId;
        this.chapter = chapter;
        this.repository = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
      }

      @Override
      protected Boolean doInBackground(Void... params) {
          if (repository==null) {
              return false;
        }
        return repository.diaryDatabase.deleteEntry(repository, this.entryId, this.chapter);
      }

      @Override
      protected void onPreExecute() {
        super.onPreExecute();
        if (listener!=null) {
            listener.onLoadStarted();
        }
      }

      @Override
      protected void onPostExecute(Boolean deleted) {
        super.onPostExecute(deleted);
        if (listener!=null) {
            listener.onReloadRequested(deleted);
        }
      }
    }

    /**
     * Serves both kinds of load. The date constructor starts at page 0 and always shows progress,
     * while the page constructor shows progress only for page 0.
     */
    private static class RangeLoadTask extends AsyncTask<Void, Void, ArrayList<DiaryEntry>> {
        int year = -1;
        int month = -1;
        int day = -1;
        int type = 0;
        int page = 0;
        private SecretKey key;
        int limit;
        private boolean showProgress;
        private EncKeyDbHelper repository;

        RangeLoadTask(Context context, int year, int month, int day, int rowType, int pageSize, SecretKey key) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.type = rowType;
            this.page = 0;
            this.limit = pageSize;
            this.key = key;
            this.showProgress = true;
            DiaryLoader.loading = true;
            this.repository = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        }

        RangeLoadTask(Context context, int rowType, int page, int pageSize, SecretKey key) {
            DiaryLoader.loading = true;
            this.type = rowType;
            this.page = page;
            this.limit = pageSize;
            this.key = key;
            this.showProgress = page < 1;
            this.repository = new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
        }

        @Override
        protected ArrayList<DiaryEntry> doInBackground(Void... voids) {
          if (repository == null) {
                return null;
          }
            // Date mode runs only when year, month and day are all non-negative; the page
            // constructor leaves them at -1, so those loads fall through to the single-page fetch
            // at the end.
            if (this.year >= 0 && this.month >= 0 && this.day >= 0) {
                Calendar maxDate = Calendar.getInstance();
                maxDate.set(Calendar.YEAR, year);
                maxDate.set(Calendar.MONTH, month);
                maxDate.set(Calendar.DAY_OF_MONTH, day);
                maxDate.set(Calendar.HOUR, 0);
                maxDate.set(Calendar.MINUTE, 0);
                maxDate.set(Calendar.SECOND, 0);
                maxDate.set(Calendar.MILLISECOND, 0);
                ArrayList<DiaryEntry> entries = new ArrayList<>();
                // Starting at -1 makes the first increment ask for page 0.
                this.page = -1;
                // Fetches page after page until one is null or empty, or its last entry is on or
                // before the target day. For example, with 30 rows per page and the target day
                // first reached in the third page, pages 0 to 2 are fetched and 2 is reported.
                while (true) {
                  this.page++;
                    // page is the zero-based index of the last page fetched; it goes to
                    // onEntriesLoaded as appendedPage, so the next page load asks for the one after it.
                    ArrayList<DiaryEntry> pageEntries = this.repository.diaryDatabase.getEntriesPage(repository, type, page, limit, key);
                    if (pageEntries == null) {
                        return entries;
                    } else if (pageEntries.size() < 1) {
                        return entries;
                    }
                    entries.addAll(pageEntries);
                    // 종료 시점 계산 (fetch한 마지막 날짜가 지정한 날과 같거나 이전일 경우)
                    DiaryEntry last = pageEntries.get(pageEntries.size() - 1);
                    // A page whose last entry has no date cannot be checked, so the next page is
                    // fetched.
                    if (last.createdAt == null) {
                        continue;
                    }
                    int lastYear = last.createdAt.get(Calendar.YEAR);
                    int lastMonth = last.createdAt.get(Calendar.MONTH);
                    int lastDate = last.createdAt.get(Calendar.DAY_OF_MONTH);
                    if (maxDate.compareTo(last.createdAt) > 0) {
                    } else if (lastYear == year && lastMonth == month && lastDate == day) {
                    } else {
                        continue;
                    }
                    // 자동으로 종료처리한다
                    break;
                }
                return entries;
            }
            return this.repository.diaryDatabase.getEntriesPage(this.repository, type, page, limit, key);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
          if (listener!=null) {
            listener.onClearRequested(showProgress);
          }
        }

        @Override
        protected void onPostExecute(ArrayList<DiaryEntry> entries) {
            super.onPostExecute(entries);
            // A null result or fewer rows than one page marks the end.
            boolean isEndReached = false;
          if (entries == null) {
              isEndReached = true;
          } else if (entries.size() < DiaryLoader.pageSize) {
              isEndReached = true;
          }
          if (listener!=null) {
            listener.onEntriesLoaded(entries, year, month, day, isEndReached, page);
          }
            // The flag is cleared only after the listener returns, so a load started from inside
            // onEntriesLoaded is dropped.
            DiaryLoader.loading = false;
        }
    }

    /**
     * One listener for every task; it is read when each callback fires, not when the task is
     * built.
     */
    static LoadListener listener;
    static void loadRange(Context context, int year, int month, int day, int rowType, SecretKey key) {
        if (isLoading()) {
        } else {
            new RangeLoadTask(context, year, month, day, rowType, pageSize, key).execute();
        }
    }

    static void loadPage(Context context, int rowType, int page, SecretKey key) {
        if (isLoading()) {
        } else {
            new RangeLoadTask(context, rowType, page, pageSize, key).execute();
        }
    }

    /**
     * Runs on the thread-pool executor, so it can overlap a running load; the result arrives
     * through onReloadRequested.
     */
    static void deleteEntry(Context context, int entryId, int chapter) {
      new DeleteEntryTask(context, entryId, chapter).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
