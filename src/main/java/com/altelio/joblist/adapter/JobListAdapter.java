/*
 * Feeds a list view with job rows: setItems swaps in the list and asks the view to redraw,
 * getCount and getItem read that list with bounds checks, and getView fills a recycled or newly
 * inflated cell_joblist row with the item's title. A null list behaves as empty, and any
 * out-of-range position yields no item.
 */
package com.altelio.joblist.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altelio.joblist.model.JobItem;
import com.altelio.mydiary.R;

import java.util.ArrayList;

public class JobListAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; stays null until setItems is called, and every reader treats
     * null as an empty list.
     */
    private ArrayList<JobItem> items = null;
    private LayoutInflater inflater = null;

    public JobListAdapter(Context context){
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public JobItem getItem(int i){
        if(items == null){
            return null;
        }
        if(i < 0){
            return null;
        }
        if (i >= items.size()){
            return null;
        }
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Rows carry no stable id; every position reports -1.
        return -1;
    }

    public void setItems(ArrayList<JobItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(items == null){
            return 0;
        }
        return items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            // Inflates a new cell only when the list has no recycled row to hand back.
            convertView = inflater.inflate(R.layout.cell_joblist, parent, false);
        }

        TextView txtTitle = convertView.findViewById(R.id.txtTitle);

        JobItem item = getItem(position);
        if(item == null){
            return convertView;
        }

        if(item.hidden){
            return convertView;
        }

        // A cell layout without txtTitle is returned as is rather than failing.
        if(txtTitle != null){
            txtTitle.setText(item.title);
        }

        return convertView;
    }
}
