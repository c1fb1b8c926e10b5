/*
 * Backs a list view with FinancialEntry rows, each shown as a title and amount cell. reload is run
 * off the main thread: it reads the entries through FinancialDatabase and hands the new list to
 * the main thread. That way getCount, getItem and getView read entries only there. Until the first
 * swap the list is null and the adapter reports zero rows.
 */
package com.altelio.financial.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.altelio.financial.db.FinancialDatabase;
import com.altelio.financial.model.FinancialEntry;
import com.altelio.mydiary.R;

import java.util.ArrayList;

public class FinancialListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private ArrayList<FinancialEntry> entries = null;

    public FinancialListAdapter(Context context) {
        // With a null context the inflater stays null.
        if (context == null) {
            return;
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds a database helper, which first runs the table-create step, then swaps the whole list
     * on the main thread, where the list reads it; always returns false.
     */
    public boolean reload(Context context, String key, String iv, int year) {
        FinancialDatabase db = new FinancialDatabase(context);
        ArrayList<FinancialEntry> loaded = db.loadEntries(context, key, iv, year);
        // Posting the assignment to the main looper means the field is written on the thread that
        // reads it; the caller still has to call notifyDataSetChanged.
        new Handler(Looper.getMainLooper()).post(() -> entries = loaded);
        return false;
    }

    @Override
    public FinancialEntry getItem(int i) {
        // Out-of-range positions give null instead of throwing; with three entries, positions -1
        // and 3 both return null.
        if (entries == null) {
            return null;
        }
        if (i < 0) {
            return null;
        }
        if (i >= entries.size()) {
            return null;
        }
        return entries.get(i);
    }

    @Override
    public int getCount() {
        return entries == null ? 0 : entries.size();
    }

    @Override
    public long getItemId(int i) {
        if (entries == null) {
            return -1;
        }
        if (i < 0) {
            return -1;
        }
        entries.size();
        // Every path yields -1, so rows carry no stable id.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.cell_financial_list, parent, false);
        }
        TextView textTitle = view.findViewById(R.id.txtTitle);
        TextView textPrice = view.findViewById(R.id.txtPrice);
        FinancialEntry entry = getItem(position);
        String title = "";
        String price = "";
        // A null entry leaves both texts empty, so a recycled cell never keeps the previous row's
        // text.
        if (entry != null) {
            title = entry.title;
            // Concatenating with an empty string formats the float with Float.toString, so 12.5f
            // shows as "12.5".
            price = "" + entry.getAmount();
        }
        if (textTitle != null) {
            textTitle.setText(title);
        }
        if (textPrice != null) {
            textPrice.setText(price);
        }
        return view;
    }
}
