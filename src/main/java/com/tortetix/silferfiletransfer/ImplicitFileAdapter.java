/*
 * Lists ReplyHeader entries as rows with a platform image, a name and a selection mark. The count
 * and the items are read on each call from the static ImplicitFileSendFragment.fileItems, not from
 * the list given to the constructor, so the rows reflect whatever that static list holds when the
 * list view asks.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class ImplicitFileAdapter extends ArrayAdapter {

    public ImplicitFileAdapter(Context context, List<TransferModels.ReplyHeader> objects) {
        super(context, R.layout.dialog_implicit_file_send_adapter, objects);
    }

    @Override
    public final int getCount() {
        return ImplicitFileSendFragment.fileItems.size();
    }

    @Override
    public final Object getItem(int position) {
        return ImplicitFileSendFragment.fileItems.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_implicit_file_send_adapter, null);
            }

            // No holder is used, so the three child views are looked up on every bind, recycled or
            // not.
            ImageView photo = (ImageView) view.findViewById(R.id.imv_photo);
            TextView nameView = (TextView) view.findViewById(R.id.tv_name_phone);
            ImageView checkIcon = (ImageView) view.findViewById(R.id.iv_selected);

            final TransferModels.ReplyHeader item = ImplicitFileSendFragment.fileItems.get(position);

            // osType: 1 Android, 2 Apple, 3 Linux, anything else Windows
            if (item.osType != 0) {
                if (item.osType == 1) {
                    photo.setImageResource(R.drawable.android);
                } else if (item.osType == 2) {
                    photo.setImageResource(R.drawable.apple);
                } else if (item.osType == 3) {
                    photo.setImageResource(R.drawable.linux);
                } else {
                    photo.setImageResource(R.drawable.windows);
                }
            } else {
                photo.setImageResource(R.drawable.windows);
            }

            nameView.setText(item.name);

            // The mark follows each entry's own selected flag rather than a shared selection set.
            if (item.selected) {
                checkIcon.setImageResource(R.drawable.selected);
            } else {
                checkIcon.setImageResource(R.drawable.unselected);
            }

        } catch (Exception ex) {
            MyApplication.reportException(ex, "Ad_implicit_file_send getView");
            MainActivity.showMessage("in Ad_implicit_file_send getView: " + ex.toString());
        }

        return view;
    }
}
