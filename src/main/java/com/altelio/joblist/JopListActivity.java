/*
 * Lists job entries from the encrypted job list store. onCreate finds the list view and attaches a
 * new adapter. Every onResume then queries job table 1 on the main thread, since the database call
 * is synchronous, and passes the resulting list to the adapter.
 */
package com.altelio.joblist;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.joblist.db.JobListDatabase;
import com.altelio.joblist.adapter.JobListAdapter;
import com.altelio.joblist.model.JobItem;
import com.altelio.mydiary.R;

import java.util.ArrayList;

public class JopListActivity extends AppCompatActivity {

    private ListView listView = null;
    private JobListAdapter adapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jop_list);
        bindViews();
        setupAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //load data
        loadJobs("12345678901234567890123456789012", "1234567890123456", 1);
    }

    private void bindViews(){
        //view
        listView = findViewById(R.id.listView);
    }

    private void setupAdapter(){
        //adapter
        adapter = new JobListAdapter(this);
        // The adapter is created even when the layout has no list view, so loadJobs can still hand
        // it data.
        if(listView != null){
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadJobs(String key, String iv, int tableNumber){
        //load list
        JobListDatabase db = new JobListDatabase(this);
        // The result is null only for a null context, and this activity is never null here.
        ArrayList<JobItem> list = db.queryJobs(this, key, iv, tableNumber);
        //adapter
        if(adapter != null){
            adapter.setItems(list);
        }
    }
}
