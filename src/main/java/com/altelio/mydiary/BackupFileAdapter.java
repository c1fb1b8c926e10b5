/*
 * Feeds a list of backup files to an Android list view, with each row showing only the file's
 * name. setItems swaps in the list by reference and does not call notifyDataSetChanged itself.
 * getItem returns null when there is no list or the position is out of range, and getView then
 * leaves the row's text as it was.
 */
package com.altelio.mydiary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altelio.mydiary.backup.BackupManager2.BackupFile;

import java.util.ArrayList;

public class BackupFileAdapter extends BaseAdapter {

    private ArrayList<BackupFile> items = null;
    private LayoutInflater inflater;

    BackupFileAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public BackupFile getItem(int position) {
        if (items == null) {
            return null;
        } else if (items.size() <= position) {
            return null;
        } else if (position < 0) {
            return null;
        }
        return items.get(position);
    }

    void setItems(ArrayList<BackupFile> addList) {
        items = addList;
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        // A recycled row is reused as it is, and only a missing view is inflated.
        if (listItem == null) {
            listItem = inflater.inflate(R.layout.cell_restore_backup_db, parent, false);
        }

        TextView txtFileName = listItem.findViewById(R.id.txtFileName);
        BackupFile entry = getItem(position);

        if (entry != null) {
            if (txtFileName != null) {
                txtFileName.setText(entry.fileName);
            }
        }

        return listItem;
    }

}
