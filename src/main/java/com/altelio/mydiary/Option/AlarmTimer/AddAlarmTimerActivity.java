/*
 * Edits one alarm: either a new one, or a stored one passed in through intent extras keyed by the
 * AlarmTimerAdapter constants. onCreate reads the extras first, so alarmIndex decides how
 * setupViews prefills the title, note, time pickers and switch, and whether the save button
 * inserts or updates. Both save paths require a non-empty title and show an in-layout alert if it
 * is missing. They then open a database helper for one call, close it, and finish with RESULT_OK
 * only when that call returns true.
 */
package com.altelio.mydiary.Option.AlarmTimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.mydiary.database.DatabaseNames;

import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.R;

import java.util.Calendar;

public class AddAlarmTimerActivity extends AppCompatActivity {
    NumberPicker hourPicker = null;
    NumberPicker minutePicker = null;
    EditText    titleInput = null;
    EditText    noteInput = null;
    Switch      enableSwitch = null;
    RelativeLayout customAlertLayout = null;

    /**
     * Stays -1 for a new alarm; any value of 0 or more marks an edit of that stored alarm and is
     * passed to updateAlarm.
     */
    private int alarmIndex = -1;
    private int alarmHour = 0;
    private int alarmMinute = 0;
    private boolean alarmEnabled = false;
    private String alarmTitle = "";
    private String alarmNote = "";

    /**
     * RESULT_OK on true and RESULT_CANCELED on false; the list screen reloads only on RESULT_OK.
     */
    private void finishWithResult(boolean res) {
        this.setResult(res ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        this.finish();
    }

    private void saveNewAlarm() {
        String title = titleInput.getText().toString();
        String note = noteInput.getText().toString();
        int h = hourPicker.getValue();
        int m = minutePicker.getValue();
        boolean enable = enableSwitch.isChecked();

        // An empty title stops the save: the alert is shown, focus returns to the title field, and
        // the activity stays open with nothing written.
        if(title.length() < 1) {
            showAlert(getString(R.string.request_input_title));
            titleInput.requestFocus();
            return;
        }

        // The helper is opened for this single insert and closed before finishing, so the
        // connection does not outlive the save.
        EncKeyDbHelper database = new EncKeyDbHelper(AddAlarmTimerActivity.this, DatabaseNames.getDatabaseName());
        boolean res = database.diaryDatabase.insertAlarm(h, m, enable, title, note);
        database.close();

        this.finishWithResult(res);
    }

    private void updateAlarm() {
        String title = titleInput.getText().toString();
        String note = noteInput.getText().toString();
        int h = hourPicker.getValue();
        int m = minutePicker.getValue();
        boolean enable = enableSwitch.isChecked();

        // Same title check as saveNewAlarm, run before the database is touched.
        if(title.length() < 1) {
            showAlert(getString(R.string.request_input_title));
            titleInput.requestFocus();
            return;
        }

        EncKeyDbHelper database = new EncKeyDbHelper(AddAlarmTimerActivity.this, DatabaseNames.getDatabaseName());
        // alarmIndex, read from the intent extras, selects which stored alarm is overwritten with
        // the picker values, switch state and text.
        boolean res = database.diaryDatabase.updateAlarm(alarmIndex, h, m, enable, title, note);
        database.close();

        this.finishWithResult(res);
    }

    /**
     * Returns false only for a null intent, which makes onCreate finish with RESULT_CANCELED. A
     * missing or negative index means a new alarm and leaves the defaults in place. Otherwise
     * hour, minute, enabled flag, title and note are read, falling back to 0, 0 and false when an
     * extra is absent.
     */
    private boolean readIntentExtras(Intent intent) {
        if(intent == null) {
            return false;
        }

        alarmIndex = intent.getIntExtra(AlarmTimerAdapter.STRUCT_INDEX, -1);
        if(alarmIndex < 0) {
            return true;
        }

        alarmHour = intent.getIntExtra(AlarmTimerAdapter.STRUCT_HOUR, 0);
        alarmMinute = intent.getIntExtra(AlarmTimerAdapter.STRUCT_MINUTE, 0);
        alarmEnabled = intent.getBooleanExtra(AlarmTimerAdapter.STRUCT_ENABLE, false);
        alarmTitle = intent.getStringExtra(AlarmTimerAdapter.STRUCT_TITLE);
        alarmNote = intent.getStringExtra(AlarmTimerAdapter.STRUCT_NOTE);

        return true;
    }

    private void setupViews() {
        if(titleInput == null) {
            titleInput = findViewById(R.id.editTitle);
        }

        // Prefill uses the same index >= 0 as the save button, so an alarm passed in is shown
        // with its title, note and time.
        if(alarmIndex >= 0) {
            titleInput.setText(alarmTitle);
        }

        if(noteInput == null) {
            noteInput = findViewById(R.id.editNote);
        }

        if(alarmIndex >= 0) {
            noteInput.setText(alarmNote);
        }

        hourPicker = findViewById(R.id.pickerHour);
        minutePicker = findViewById(R.id.pickerMin);

        // Ranges are set before any setValue call below, so hour and minute are applied within
        // 0–23 and 0–59.
        if(hourPicker != null) {
            hourPicker.setMinValue(0);
            hourPicker.setMaxValue(23);
        }

        if(minutePicker != null) {
            minutePicker.setMinValue(0);
            minutePicker.setMaxValue(59);
        }

        if(alarmIndex >= 0) {
            if(hourPicker != null) {
                hourPicker.setValue(alarmHour);
            }

            if(minutePicker != null) {
                minutePicker.setValue(alarmMinute);
            }
        }else{
            // A new alarm starts at the current local time; at 14:05 the pickers show 14 and 5.
            Calendar cal = Calendar.getInstance();

            if(hourPicker != null) {
                hourPicker.setValue(cal.get(Calendar.HOUR_OF_DAY));
            }

            if(minutePicker != null) {
                minutePicker.setValue(cal.get(Calendar.MINUTE));
            }
        }

        enableSwitch = findViewById(R.id.switchEnable);
        if(enableSwitch != null) {
            // A new alarm defaults to enabled, while an existing one shows its stored flag.
            boolean enable = alarmIndex < 0 ||
                    alarmEnabled;
            enableSwitch.setChecked(enable);
        }

        Button btn = findViewById(R.id.btnSaveAlarm);
        if(btn != null) {
            btn.setOnClickListener((view) -> {
                // The index read in onCreate picks the branch: -1 inserts a new row, while 3
                // updates the alarm with index 3.
                if(alarmIndex >= 0) {
                    updateAlarm();
                }else{
                    saveNewAlarm();
                }
            });
        }
    }

    /**
     * The alert layout is looked up once and cached; if the layout has no such view, the call does
     * nothing.
     */
    private void setCustomAlertVisible(boolean visible) {
        if(customAlertLayout == null) {
            customAlertLayout = findViewById(R.id.layCustomAlert);
        }

        if(customAlertLayout == null) {
            return;
        }

        customAlertLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Reuses the confirm/cancel alert as a one-button message: the cancel row is hidden, and
     * either button only hides the alert again.
     */
    private void showAlert(String message) {
        setCustomAlertVisible(true);

        TextView txtMessage = findViewById(R.id.txtCustomAlertMessage);
        if(txtMessage != null) {
            txtMessage.setText(message);
        }

        LinearLayout layCancel = findViewById(R.id.layCustomAlertCancel);
        if(layCancel != null) {
            layCancel.setVisibility(View.GONE);
        }

        Button btnConfirm = findViewById(R.id.btnCustomAlertConfirm);
        Button btnCancel = findViewById(R.id.btnCustomAlertCancel);

        if(btnConfirm != null) {
            btnConfirm.setText(getString(R.string.ok));
            btnConfirm.setOnClickListener((view) -> {
                setCustomAlertVisible(false);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_alarm_timer);

        // Extras must be read before setupViews, since both the prefill and the save branch depend
        // on alarmIndex.
        if(!readIntentExtras(getIntent())) {
            this.finishWithResult(false);
            return;
        }

        this.setupViews();
    }
}
