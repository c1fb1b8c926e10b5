/*
 * Backs the alarm ListView with a list of DiaryDate rows, and defines the intent extra keys and
 * request code shared by the list and editor screens. Each row shows the title, note and a
 * zero-padded time, plus an enable switch. A switch change is passed to the static ToggleListener,
 * and the row's flag changes only if that listener reports success. The owning activity replaces,
 * clears or trims the list through setItems, clearItems and removeAlarms, each of which notifies
 * the ListView.
 */
package com.altelio.mydiary.Option.AlarmTimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.altelio.main.phr_util.DebugLog;
import com.altelio.mydiary.R;
import com.altelio.mydiary.model.DiaryDate;

import java.util.ArrayList;
import java.util.Locale;

public class AlarmTimerAdapter extends BaseAdapter {
    public static final String STRUCT_INDEX = "struct_index";
    public static final String STRUCT_HOUR = "struct_hour";
    public static final String STRUCT_MINUTE = "struct_min";
    public static final String STRUCT_ENABLE = "struct_enable";
    public static final String STRUCT_NOTE = "struct_note";
    public static final String STRUCT_TITLE = "struct_title";

    public static final int INTENT_ADD_EDIT_REQUEST_CODE = 815;

    /**
     * Returns true when the new state was stored; false makes the adapter keep the old flag.
     */
    public interface ToggleListener {
        public boolean onToggle(DiaryDate alarm, boolean selected);
    }

    /**
     * Static, so every adapter instance shares it and the listener from the most recently
     * constructed adapter is the one called.
     */
    private static ToggleListener toggleListener = null;

    private ArrayList<DiaryDate> items = null;
    private LayoutInflater inflater;

    AlarmTimerAdapter(Context context, ToggleListener listener) {
        DebugLog.logDebug("ATA", "Created ListAdapter...");
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        toggleListener = listener;
    }

    /**
     * The tag is the row position set in getView and maps the switch back to its item. If the
     * listener is absent or returns false, alarm.selected is left unchanged and no redraw is
     * requested.
     */
    private void onItemToggled(CompoundButton compoundButton, boolean selected) {
        if(compoundButton == null) {
            return;
        }

        Object tag = compoundButton.getTag();
        if(tag == null) {
            return;
        }

        DiaryDate alarm = getItem((Integer)tag);
        if(alarm == null) {
            return;
        }

        boolean res = toggleListener != null ? toggleListener.onToggle(alarm, selected) : false;

        if(res) {
            alarm.selected = selected;
            this.notifyDataSetChanged();
        }
    }

    /**
     * Matches by year, the field that carries the alarm index, and removes the first match for
     * each deleted alarm. Breaking right after remove stops the for-each from going on over the
     * changed list. A null list is only created empty.
     */
    void removeAlarms(ArrayList<DiaryDate> alarms) {
        if(items == null) {
            items = new ArrayList<DiaryDate>();
            return;
        }

        for(DiaryDate removed : alarms) {
            if(removed == null) {
                continue;
            }

            for(DiaryDate item : items) {
                if(item == null) {
                    continue;
                }

                if(removed.year == item.year) {
                    items.remove(item);
                    break;
                }
            }
        }

        this.notifyDataSetChanged();
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    void clearItems() {
        if(items == null) {
            items = new ArrayList<DiaryDate>();
        }else{
            items.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Copies the given items into the adapter's own list, so later changes to the caller's list
     * are not shown; the argument must be non-null for addAll.
     */
    void setItems(ArrayList<DiaryDate> items) {
        if(this.items == null) {
            this.items = new ArrayList<DiaryDate>();
        }else{
            this.items.clear();
        }

        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing when the list is missing or the position is out of range;
     * pos 5 with 5 items gives null.
     */
    @Override
    public DiaryDate getItem(int pos) {
        if(items == null) {
            return null;
        }

        if(pos < 0) {
            return null;
        }

        if(items.size() <= pos) {
            return null;
        }

        return items.get(pos);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if(view == null) {
            // A recycled row is reused and a new one is inflated only when none is given; every
            // field is rebound below so stale values do not show.
            view = inflater.inflate(R.layout.cell_alarm_timer_list, parent, false);
        }

        DiaryDate item = getItem(position);
        String title = "";
        String label = "";
        String time = "";
        boolean selected = false;

        if(item != null) {
            title = item.label;
            label = item.path;
            // month and day hold hour and minute; 7 and 5 give " 07 : 05", with Locale.US fixing
            // the digits.
            time = String.format(Locale.US, " %1$02d : %2$02d", item.month, item.day);
            selected = item.selected;
        }

        TextView txtTitle = view.findViewById(R.id.txtAlarmTitle);
        TextView txtLabel = view.findViewById(R.id.txtAlarmNote);
        TextView txtTime = view.findViewById(R.id.txtAlarmTime);
        Switch enableSwitch = view.findViewById(R.id.switchEnable);

        if(txtTitle != null) {
            txtTitle.setText(title);
        }

        if(txtLabel != null) {
            txtLabel.setText(label);
        }

        if(txtTime != null) {
            txtTime.setText(time);
        }

        if(enableSwitch != null) {
            // The position is tagged before setChecked, so onItemToggled can look up this row. The
            // recycled row's listener is dropped first, so binding does not count as a toggle.
            enableSwitch.setTag(position);
            enableSwitch.setOnCheckedChangeListener(null);
            enableSwitch.setChecked(selected);

            enableSwitch.setOnCheckedChangeListener((switch_, selected_) -> {
                onItemToggled(switch_, selected_);
            });

            enableSwitch.setClickable(true);
        }

        return view;
    }

}
