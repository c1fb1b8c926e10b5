/*
 * Supplies rows for the file list from the FileItem list it shares with the activity, drawing each
 * item as a single title line. It reads that list live on every call, so the activity must call
 * notifyDataSetChanged after changing it.
 */
package com.altelio.file_explorer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altelio.mydiary.R;

import java.util.ArrayList;

public class FileExplorerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<FileExplorerActivity.FileItem> items;
    private int mode = 0;

    FileExplorerAdapter(Context context, ArrayList<FileExplorerActivity.FileItem> items, int mode) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.mode = mode;
    }

    /**
     * Replaces only the list reference; the caller still has to notify the view.
     */
    public void setItems(ArrayList<FileExplorerActivity.FileItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return (this.items == null) ? 0: this.items.size();
    }

    @Override
    public FileExplorerActivity.FileItem getItem(int position) {
        // A position outside the list, or a missing list, returns null instead of throwing;
        // getView then draws an empty title.
        if (this.items == null) {
            return null;
        }

        if (position < 0) {
            return null;
        }

        if (this.items.size() <= position) {
            return null;
        }

        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and text and color are set on every call so a reused row never
        // keeps the previous item's values.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.cell_pwk_file_explorer, parent, false);
        }
        TextView txtTitle = convertView.findViewById(R.id.txtTitle);

        // Black is the default for every row, including the parent entry.
        int color = Color.parseColor("#000000");

        FileExplorerActivity.FileItem fileItem = this.getItem(position);
        String title = "";
        if (fileItem != null) {
            boolean isDirectory = (fileItem.itemType == FileExplorerActivity.FileItem.ItemType.DIRECTORY);
            if (txtTitle != null) {
                if (fileItem.itemType == FileExplorerActivity.FileItem.ItemType.PARENT) {
                    // The parent entry always shows as "...", whatever name it stores.
                    title = "...";
                } else {
                    // Folders get a prefix, e.g. folder "docs" shows as "(Dir) docs".
                    title = (isDirectory ? "(Dir) " : "") + fileItem.fileName;
                    // Files are greyed out in folder selection mode
                    if (isDirectory == false) {
                        if (mode == 303036) {
                            color = Color.parseColor("#CCCCCC");
                        }
                    }
                }
            }
        }

        if (txtTitle != null) {
            txtTitle.setText(title);
            txtTitle.setTextColor(color);
        }

        return convertView;
    }
}
