/*
 * Edits one diary entry, either a new one or one sent in for editing, all held in the single
 * `entry` field that every callback reads and changes. `onCreate` loads that entry from the
 * starting intent, fills the text fields and button labels, and wires the clicks. The date and
 * feel buttons open child screens for a result, and `onActivityResult` writes the returned values
 * back into `entry` and refreshes the labels. `save` copies the typed text in and either updates
 * (mode 102) or inserts (any other mode) the entry under `chapter` with
 * `SharedKeyHolder.secretKey`. The screen closes with RESULT_OK only if that write succeeds.
 */
package com.altelio.mydiary.AddNewEntry;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.altelio.main.crypto.SharedKeyHolder;
import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.main.phr_util.PhrUtils;
import com.altelio.mydiary.DateTimeActivity;
import com.altelio.mydiary.R;
import com.altelio.mydiary.SimpleNewEntry.SimpleNewEntryActivity;
import com.altelio.mydiary.database.DatabaseNames;
import com.altelio.mydiary.model.DiaryEntry;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Diary entry editor: new entry (mode 101) or edit (mode 102) of the entry the list sends.
 */
public class AddNewDiaryEntryActivity extends AppCompatActivity {

    /**
     * The two request codes tell `onActivityResult` which child screen is answering.
     */
    private static final int REQUEST_DATE = 301;
    private static final int REQUEST_FEEL = 302;

    /**
     * Only 102 means edit; `readIntentExtras` and `save` treat any other value as a new entry.
     */
    private int mode = 101;
    /**
     * A new entry keeps chapter 1, because only the edit path reads the chapter from the intent.
     */
    private int chapter = 1;
    private DiaryEntry entry = new DiaryEntry();

    private EditText titleView = null;
    private EditText noteView = null;
    private Button dateButton = null;
    private Button feelButton = null;

    private void readIntentExtras(Intent intent) {
        mode = intent.getIntExtra("new_entry_mode", 101);
        // Starts as now, so the new-entry path only has to replace the date part; the edit path
        // overwrites it completely.
        entry.createdAt = Calendar.getInstance();
        if (mode == 102) {
            entry.entryId = intent.getIntExtra("new_entry_index", -1);
            chapter = intent.getIntExtra("new_entry_chapter", 1);
            entry.title = intent.getStringExtra("new_entry_title");
            entry.note = intent.getStringExtra("new_entry_note");
            // A missing weather extra keeps whatever weather the fresh DiaryEntry already holds.
            entry.weather = intent.getIntExtra("new_entry_weather", entry.weather);
            entry.humidity = intent.getIntExtra("new_entry_humidity", 0);
            entry.precipitationChance = intent.getIntExtra("new_entry_probability", 0);
            entry.feelsLike = intent.getIntExtra("new_entry_feel", 0);
            // An absent registration extra arrives here as -1.
            entry.createdAt = PhrUtils.toCalendar(intent.getIntExtra("new_entry_reg_date_1", -1),
                    intent.getIntExtra("new_entry_reg_date_2", -1));
            // Returning here stops any add-date extras from moving an edited entry's date.
            return;
        }
        // A new entry for a given day keeps the current time of day.
        int year = intent.getIntExtra("new_entry_add_date_year", -1);
        int month = intent.getIntExtra("new_entry_add_date_month", -1);
        int day = intent.getIntExtra("new_entry_add_date_day", -1);
        // The date changes only if all three extras are present, since any missing one stays -1.
        // The month is 0-based as Calendar expects: year 2024, month 2, day 4 gives 4 March 2024.
        if (year >= 0 && month >= 0 && day >= 0) {
            entry.createdAt.set(year, month, day);
        }
    }

    private void updateViews() {
        // The label shows a medium date plus a short time.
        dateButton.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(entry.createdAt.getTime()));
        String[] feels = getResources().getStringArray(R.array.feel_names);
        // Clamps `feelsLike` into the array: with 5 names, -1 shows name 0 and 9 shows name 4.
        feelButton.setText(feels[Math.max(0, Math.min(entry.feelsLike, feels.length - 1))]);
    }

    private void openDateTime() {
        Calendar c = entry.createdAt;
        Intent intent = new Intent(this, DateTimeActivity.class);
        intent.putExtra("select_date_year", c.get(Calendar.YEAR));
        // The picker gets a 1-based month (March, Calendar value 2, is sent as 3), and
        // `onActivityResult` subtracts 1 again.
        intent.putExtra("select_date_month", c.get(Calendar.MONTH) + 1);
        intent.putExtra("select_date_day", c.get(Calendar.DAY_OF_MONTH));
        intent.putExtra("select_date_hour", c.get(Calendar.HOUR_OF_DAY));
        intent.putExtra("select_date_minute", c.get(Calendar.MINUTE));
        intent.putExtra("select_date_second", c.get(Calendar.SECOND));
        startActivityForResult(intent, REQUEST_DATE);
    }

    private void openFeel() {
        Intent intent = new Intent(this, SimpleNewEntryActivity.class);
        intent.putExtra("feel_gauge", entry.feelsLike);
        startActivityForResult(intent, REQUEST_FEEL);
    }

    private void save() {
        entry.title = titleView.getText().toString();
        entry.note = noteView.getText().toString();
        // Only the modified time is stamped here; `createdAt` keeps the picked date.
        entry.modifiedAt = Calendar.getInstance();

        EncKeyDbHelper helper = new EncKeyDbHelper(this, DatabaseNames.getDatabaseName());
        boolean saved = (mode == 102)
                ? helper.diaryDatabase.updateEntry(helper, entry, chapter, SharedKeyHolder.secretKey)
                : helper.diaryDatabase.insertEntry(helper, entry, chapter, SharedKeyHolder.secretKey);
        // If the write fails, the screen stays open with the typed text and no result is set.
        if (saved) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data, as on cancel, changes nothing and skips the refresh.
        if (data == null) return;
        // The date picker's answer counts only with result code 303, not RESULT_OK.
        if (requestCode == REQUEST_DATE && resultCode == 303) {
            entry.createdAt.set(data.getIntExtra("select_date_year", 2018),
                    data.getIntExtra("select_date_month", 1) - 1,
                    data.getIntExtra("select_date_day", 1),
                    data.getIntExtra("select_date_hour", 0),
                    data.getIntExtra("select_date_minute", 0),
                    data.getIntExtra("select_date_second", 0));
        } else if (requestCode == REQUEST_FEEL && resultCode == RESULT_OK) {
            entry.feelsLike = data.getIntExtra("feel_gauge", entry.feelsLike);
        }
        // Runs after any result that carried data, even one with an unmatched code.
        updateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_diary_entry);
        // Must run before the views are filled so that edit extras reach the title and note
        // fields.
        readIntentExtras(getIntent());

        titleView = findViewById(R.id.editTitle);
        noteView = findViewById(R.id.editNote);
        dateButton = findViewById(R.id.btnDate);
        feelButton = findViewById(R.id.btnFeel);
        titleView.setText(entry.title);
        noteView.setText(entry.note);
        dateButton.setOnClickListener(v -> openDateTime());
        feelButton.setOnClickListener(v -> openFeel());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        updateViews();
    }
}
