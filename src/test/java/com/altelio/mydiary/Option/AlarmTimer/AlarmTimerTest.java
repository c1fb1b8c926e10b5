/*
 * Covers the alarm list (AlarmTimerActivity) and its editor (AddAlarmTimerActivity): adding,
 * editing, toggling and deleting alarms, and refusing to save without a title. Alarms are seeded
 * directly with diaryDatabase.insertAlarm. Rows are checked both on the open list and on a newly
 * launched one, to show the change was stored. The editor hands its result back to the list
 * through giveResult, after which the list shows the new state.
 */
package com.altelio.mydiary.Option.AlarmTimer;

import static com.altelio.Flow.click;
import static com.altelio.Flow.giveResult;
import static com.altelio.Flow.launch;
import static com.altelio.Flow.next;
import static com.altelio.Flow.shown;
import static com.altelio.Flow.text;
import static com.altelio.Flow.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.altelio.main.db.EncKeyDbHelper;
import com.altelio.mydiary.R;
import com.altelio.mydiary.database.DatabaseNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a new helper on the diary database on each call; the tests use it to seed alarms and
     * to read them back.
     */
    private EncKeyDbHelper db() {
        return new EncKeyDbHelper(context, DatabaseNames.getDatabaseName());
    }

    private AlarmTimerActivity openList() throws Exception {
        return launch(new Intent(context, AlarmTimerActivity.class));
    }

    /** Each row as shown: time, title, note and the switch. */
    private static List<String> rows(AlarmTimerActivity list) {
        // Each row view is built fresh with getView(i, null, ...) rather than taken from the
        // laid-out ListView, so the text follows the adapter's current data. Times read like " 07
        // : 05".
        ListView listView = list.findViewById(R.id.listTimer);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            rows.add(((TextView) row.findViewById(R.id.txtAlarmTime)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.txtAlarmTitle)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.txtAlarmNote)).getText() + "|"
                    + (((Switch) row.findViewById(R.id.switchEnable)).isChecked() ? "on" : "off"));
        }
        return rows;
    }

    private static NumberPicker picker(Activity editor, int id) {
        return editor.findViewById(id);
    }

    @Test
    public void addAlarm() throws Exception {
        db().diaryDatabase.insertAlarm(9, 30, false, "Walk", "Park");
        AlarmTimerActivity list = openList();
        click(list, R.id.btnAddAlarm);
        // The hour and minute pickers start at the current time. before and after bracket the
        // editor's start in case the minute changes in between.
        Calendar before = Calendar.getInstance();
        AddAlarmTimerActivity editor = next(list);
        Calendar after = Calendar.getInstance();
        int shown = picker(editor, R.id.pickerHour).getValue() * 60 + picker(editor, R.id.pickerMin).getValue();
        assertTrue(shown == before.get(Calendar.HOUR_OF_DAY) * 60 + before.get(Calendar.MINUTE)
                || shown == after.get(Calendar.HOUR_OF_DAY) * 60 + after.get(Calendar.MINUTE));

        picker(editor, R.id.pickerHour).setValue(7);
        picker(editor, R.id.pickerMin).setValue(5);
        type(editor, R.id.editTitle, "Pills");
        type(editor, R.id.editNote, "After breakfast");
        click(editor, R.id.btnSaveAlarm);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        giveResult(editor, list);

        // The new alarm is saved enabled and listed above the seeded 09:30 alarm, which stays off.
        assertEquals(Arrays.asList(" 07 : 05|Pills|After breakfast|on", " 09 : 30|Walk|Park|off"), rows(list));
    }

    @Test
    public void editAlarm() throws Exception {
        db().diaryDatabase.insertAlarm(9, 30, true, "Walk", "Park");
        AlarmTimerActivity list = openList();
        ListView listView = list.findViewById(R.id.listTimer);
        // Clicking row 0 opens the editor filled with that alarm's title, note, time and switch
        // state.
        listView.performItemClick(null, 0, 0);
        AddAlarmTimerActivity editor = next(list);
        assertEquals("Walk", text(editor, R.id.editTitle));
        assertEquals("Park", text(editor, R.id.editNote));
        assertEquals(9, picker(editor, R.id.pickerHour).getValue());
        assertEquals(30, picker(editor, R.id.pickerMin).getValue());
        assertTrue(((Switch) editor.findViewById(R.id.switchEnable)).isChecked());

        picker(editor, R.id.pickerHour).setValue(6);
        type(editor, R.id.editTitle, "Run");
        // Clicking the switch turns it off. After saving, the list still holds a single row, now
        // 06:30, "Run" and off, with the note kept.
        click(editor, R.id.switchEnable);
        click(editor, R.id.btnSaveAlarm);
        giveResult(editor, list);

        assertEquals(Arrays.asList(" 06 : 30|Run|Park|off"), rows(list));
    }

    @Test
    public void toggleStoresTheSwitch() throws Exception {
        db().diaryDatabase.insertAlarm(9, 30, true, "Walk", "Park");
        AlarmTimerActivity list = openList();
        ListView listView = list.findViewById(R.id.listTimer);
        // Clicking the switch in a row view is enough to store selected as false; no save step is
        // involved.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.switchEnable).performClick();

        assertFalse(db().diaryDatabase.getAlarms().get(0).selected);
        assertEquals(Arrays.asList(" 09 : 30|Walk|Park|off"), rows(openList()));
    }

    @Test
    public void deleteAfterConfirm() throws Exception {
        db().diaryDatabase.insertAlarm(7, 0, true, "Pills", "");
        db().diaryDatabase.insertAlarm(9, 30, true, "Walk", "Park");
        AlarmTimerActivity list = openList();
        ListView listView = list.findViewById(R.id.listTimer);

        // Row 0 is the 07:00 alarm. Cancel keeps both alarms; Confirm deletes it, and a newly
        // opened list shows that the delete was stored.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        assertEquals(context.getString(R.string.list_cell_delete_message), text(list, R.id.txtCustomAlertMessage));
        click(list, R.id.btnCustomAlertCancel);
        assertEquals(2, rows(list).size());

        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        click(list, R.id.btnCustomAlertConfirm);
        assertEquals(Arrays.asList(" 09 : 30|Walk|Park|on"), rows(list));
        assertEquals(Arrays.asList(" 09 : 30|Walk|Park|on"), rows(openList()));
    }

    @Test
    public void titleIsRequired() throws Exception {
        db().diaryDatabase.insertAlarm(9, 30, true, "Walk", "Park");
        AlarmTimerActivity list = openList();
        click(list, R.id.btnAddAlarm);
        // Opens one editor to add and one to edit, and the edit editor's title is then cleared.
        // Saving either one shows the request_input_title alert and keeps the editor open, and the
        // stored alarms stay as seeded.
        AddAlarmTimerActivity add = next(list);
        ((ListView) list.findViewById(R.id.listTimer)).performItemClick(null, 0, 0);
        AddAlarmTimerActivity edit = next(list);
        type(edit, R.id.editTitle, "");

        for (AddAlarmTimerActivity editor : new AddAlarmTimerActivity[]{add, edit}) {
            click(editor, R.id.btnSaveAlarm);
            assertTrue(shown(editor, R.id.layCustomAlert));
            assertEquals(context.getString(R.string.request_input_title), text(editor, R.id.txtCustomAlertMessage));
            assertFalse(editor.isFinishing());
        }
        assertEquals(Arrays.asList(" 09 : 30|Walk|Park|on"), rows(openList()));
    }

    @Test
    public void indexZeroEditsRatherThanAdds() throws Exception {
        // An intent carrying STRUCT_INDEX 0 makes the editor treat the alarm as an existing one.
        // Saving returns RESULT_OK but inserts nothing, so the database stays empty.
        Intent intent = new Intent(context, AddAlarmTimerActivity.class).putExtra(AlarmTimerAdapter.STRUCT_INDEX, 0)
                .putExtra(AlarmTimerAdapter.STRUCT_TITLE, "Walk");
        AddAlarmTimerActivity editor = launch(intent);
        assertEquals("Walk", text(editor, R.id.editTitle));
        click(editor, R.id.btnSaveAlarm);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(db().diaryDatabase.getAlarms().isEmpty());
    }
}
