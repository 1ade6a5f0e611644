/*
 * Supplies a single row holding the ffp_progressbar layout, whatever list it is given, for a list
 * view that should show only a progress bar.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public final class ProgressListAdapter extends ArrayAdapter {
    public ProgressListAdapter(Context context, ArrayList<?> objects) {
        super(context, R.layout.ffp_progressbar, objects);
    }

    @Override
    public final int getCount() {
        // Always one row, and the backing list's size is ignored.
        return 1;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final Object getItem(int position) {
        // Returns the boxed Integer 1 for any position.
        return 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        try {
            // A fresh view is inflated on every call and convertView is ignored; if inflation
            // fails the method returns null.
            view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_progressbar, null);
        } catch (Exception e) {
            MyApplication.reportException(e, "Ad_progress getView");
            MainActivity.showMessage("in Ad_progress getView: " + e.toString());
        }
        return view;
    }
}
