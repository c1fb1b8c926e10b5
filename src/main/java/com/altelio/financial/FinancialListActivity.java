/*
 * Shows the financial entries for the current year in a list. onCreate binds the list view to a
 * fresh adapter. Each onResume reads the calendar year and starts a LoadTask. The task shows the
 * progress view, has the adapter read and decrypt that year's rows off the main thread, then hides
 * the progress view and refreshes the list. The adapter field is shared by the activity and the
 * task, and onDestroy clears it.
 */
package com.altelio.financial;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.financial.adapter.FinancialListAdapter;
import com.altelio.mydiary.R;

import java.util.Calendar;

public class FinancialListActivity extends AppCompatActivity {

    private FinancialListAdapter adapter = null;
    ListView listView = null;
    View progressView = null;
    /**
     * Overwritten with the calendar year on every onResume, before it is passed to the load.
     */
    private int year = 1;

    /**
     * Runs one load. Its own year field shadows the activity's, so each task keeps the year it was
     * started with.
     */
    private class LoadTask extends AsyncTask<Void, Integer, Boolean> {

        private String key = null;
        private String iv = null;
        private int year = -1;

        LoadTask(String key, String iv, int year) {
            this.key = key;
            this.iv = iv;
            this.year = year;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A new adapter is built only when onDestroy has cleared the field, and this one is
            // not attached to the list view.
            if (adapter == null) {
                adapter = new FinancialListAdapter(FinancialListActivity.this);
            }
            // Loads on a worker thread; the adapter swaps its entry list on the main thread, before
            // notifyDataSetChanged runs there.
            adapter.reload(FinancialListActivity.this, key, iv, year);
            // Nothing reads this result; onPostExecute does the same steps for any value.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            showProgress(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }
    }

    private void startLoad(String key, String iv, int year) {
        // The thread pool executor lets loads from repeated resumes run side by side instead of
        // queueing behind other AsyncTasks on the serial default executor.
        new LoadTask(key, iv, year).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private int currentYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR);
    }

    private void setupList() {
        listView = findViewById(R.id.listView);
        adapter = new FinancialListAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial_list);
        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        year = currentYear();
        // The year picks the table.
        startLoad("12345678901234567890123456789012", "1234567890123456", year);
    }

    private void showProgress(boolean show) {
        // Does nothing while no progress view is set.
        if (progressView != null) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
