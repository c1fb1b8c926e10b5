/*
 * Lists stored alarms and lets the user toggle, edit, add or delete them. Loading and deleting run
 * through AlarmTimerTasks, whose listener callbacks show or hide the wait view and fill or trim
 * the AlarmTimerAdapter. The list reloads on every onResume and again when the editor returns
 * RESULT_OK. Tapping a row opens AddAlarmTimerActivity with the row's fields as extras, a long
 * press asks for confirmation before deleting, and a row's switch writes the enabled flag straight
 * to the database.
 */
package com.altelio.mydiary.Option.AlarmTimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.mydiary.database.DatabaseNames;

import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.R;
import com.altelio.mydiary.model.DiaryDate;

import java.util.ArrayList;

public class AlarmTimerActivity extends AppCompatActivity {

    AlarmTimerTasks tasks = null;
    AlarmTimerAdapter adapter = null;
    View waitView = null;
    RelativeLayout customAlertLayout = null;

    /**
     * Shared by load and delete. AsyncTask delivers these callbacks from onPreExecute and
     * onPostExecute on the main thread, so views and the adapter are touched directly. A load
     * empties the list before its results arrive; a delete removes only the deleted alarms from
     * the adapter.
     */
    private AlarmTimerTasks.TasksListener tasksListener = new AlarmTimerTasks.TasksListener() {
        @Override
        public void onLoadStarted() {
            setWaitVisible(true);

            if(adapter != null) {
                adapter.clearItems();
            }
        }

        @Override
        public void onAlarmsLoaded(ArrayList<DiaryDate> alarms) {
            setWaitVisible(false);

            if(adapter != null) {
                adapter.setItems(alarms);
            }
        }

        @Override
        public void onDeleteStarted() {
            setWaitVisible(true);
        }

        @Override
        public void onAlarmsDeleted(ArrayList<DiaryDate> alarms) {
            setWaitVisible(false);

            if(adapter != null) {
                adapter.removeAlarms(alarms);
            }
        }
    };

    /**
     * Wraps one alarm in a list because the task deletes in batches; the task object is created
     * lazily and reused.
     */
    private void deleteAlarm(DiaryDate alarm) {
        if(alarm == null) {
            return;
        }

        ArrayList<DiaryDate> alarms = new ArrayList<DiaryDate>();
        alarms.add(alarm);

        if(tasks == null) {
            tasks = new AlarmTimerTasks();
        }

        tasks.deleteAlarms(this, alarms, tasksListener);
    }

    private boolean canLoadAlarms() {
        return true;
    }

    private void setupList() {
        // Called from the row switch on the main thread, and writes the new enabled flag together
        // with the alarm's other stored values. The adapter changes the row only when this returns
        // true. Fields map as in openEditor: year is the index, month and day are hour and minute,
        // and label and path are title and note.
        AlarmTimerAdapter.ToggleListener toggle = (alarm, selected) -> {
            if(alarm == null) {
                return false;
            }

            EncKeyDbHelper database = new EncKeyDbHelper(AlarmTimerActivity.this, DatabaseNames.getDatabaseName());
            boolean res = database.diaryDatabase.updateAlarm(alarm.year, alarm.month, alarm.day, selected, alarm.label, alarm.path);
            database.close();
            return res;
        };

        adapter = new AlarmTimerAdapter(AlarmTimerActivity.this, toggle);
        ListView listTimer = findViewById(R.id.listTimer);
        listTimer.setAdapter(adapter);

        listTimer.setOnItemClickListener((parent, view, position, id) -> {
            if(adapter == null) {
                return;
            }

            DiaryDate item = adapter.getItem(position);
            if(item == null) {
                return;
            }

            openEditor(item);
        });
        // Returning true consumes the long press, so no item click follows it.
        listTimer.setOnItemLongClickListener((parent, view, position, id) -> {
            if(adapter != null) {
                DiaryDate item = adapter.getItem(position);
                if(item != null) {
                    confirmDelete(item);
                }
            }

            return true;
        } );

        ImageButton btnCreate = findViewById(R.id.btnAddAlarm);
        if(btnCreate != null) {
            btnCreate.setOnClickListener((view) -> {
                openEditor(null);
            });
        }

        waitView = findViewById(R.id.waitView);
    }

    /**
     * The task object is created lazily and reused; each call starts a fresh background load and
     * replaces the listener.
     */
    private void loadAlarms() {
        if(tasks == null) {
            tasks = new AlarmTimerTasks();
        }

        tasks.loadAlarms(this, tasksListener);
    }

    private void setCustomAlertVisible(boolean visible) {
        if(customAlertLayout == null) {
            customAlertLayout = findViewById(R.id.layCustomAlert);
        }

        if(customAlertLayout == null) {
            return;
        }

        customAlertLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setWaitVisible(boolean visible) {
        if(waitView == null) {
            waitView = findViewById(R.id.waitView);
        }

        waitView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null alarm opens the editor with no extras, so its index defaults to -1 and it creates a
     * new alarm. Otherwise each DiaryDate field goes under the matching key; year 3, month 7, day
     * 30 opens index 3 at 07:30.
     */
    private void openEditor(DiaryDate alarm) {
        Intent intent = new Intent(AlarmTimerActivity.this, AddAlarmTimerActivity.class);
        if(alarm != null) {
            intent.putExtra(AlarmTimerAdapter.STRUCT_INDEX, alarm.year);
            intent.putExtra(AlarmTimerAdapter.STRUCT_HOUR, alarm.month);
            intent.putExtra(AlarmTimerAdapter.STRUCT_MINUTE, alarm.day);
            intent.putExtra(AlarmTimerAdapter.STRUCT_ENABLE, alarm.selected);
            intent.putExtra(AlarmTimerAdapter.STRUCT_TITLE, alarm.label);
            intent.putExtra(AlarmTimerAdapter.STRUCT_NOTE, alarm.path);
        }
        this.startActivityForResult(intent, AlarmTimerAdapter.INTENT_ADD_EDIT_REQUEST_CODE);
    }

    /**
     * Reuses the in-layout alert as a two-button confirmation. The confirm listener captures this
     * alarm, so a later long press rebinds the button to the newly pressed alarm.
     */
    private void confirmDelete(DiaryDate alarm) {
        if(alarm == null) {
            return;
        }

        setCustomAlertVisible(true);

        TextView txtMessage = findViewById(R.id.txtCustomAlertMessage);
        if(txtMessage != null) {
            txtMessage.setText(R.string.list_cell_delete_message);
        }

        LinearLayout layCancel = findViewById(R.id.layCustomAlertCancel);
        if(layCancel != null) {
            layCancel.setVisibility(View.VISIBLE);
        }

        Button btnConfirm = findViewById(R.id.btnCustomAlertConfirm);
        Button btnCancel = findViewById(R.id.btnCustomAlertCancel);

        if(btnConfirm != null) {
            btnConfirm.setText(getString(R.string.list_cell_delete_ok));
            btnConfirm.setOnClickListener((view) -> {
                setCustomAlertVisible(false);
                deleteAlarm(alarm);
            });
        }

        if(btnCancel != null) {
            btnCancel.setText(getString(R.string.list_cell_delete_cancel));
            btnCancel.setOnClickListener((view) -> {
                setCustomAlertVisible(false);
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful save in the editor triggers this reload; a cancel or failed write
        // leaves the list as it is.
        if(requestCode == AlarmTimerAdapter.INTENT_ADD_EDIT_REQUEST_CODE &&
        resultCode == Activity.RESULT_OK) {
            loadAlarms();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_timer);

        if(!canLoadAlarms()) {
            return;
        }

        this.setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the list each time the screen returns to the foreground, including the first
        // start right after setupList.
        this.loadAlarms();
    }
}
