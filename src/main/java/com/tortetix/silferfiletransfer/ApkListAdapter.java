/*
 * Binds a list of FileItem entries to rows of the ffp_apk layout, each showing a name, a size, a
 * selected or unselected mark and an icon. getView inflates a row once and keeps its child views
 * in an ApkViewHolder stored as the view's tag, so recycled rows skip the lookups. The mark is
 * read from the shared A_FilePicker.selectedPaths set on every bind. The icon comes from
 * A_FilePicker's bitmap cache or, on a miss, from an ApkIconTask started for that row.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public final class ApkListAdapter extends ArrayAdapter {

    List<FileItem> apkItems;
    Drawable defaultIcon;

    public ApkListAdapter(Context context, List<FileItem> objects) {
        super(context, R.layout.ffp_apk, objects);
        apkItems = objects;
        // Built once per adapter and shared by every row as the placeholder shown until a real
        // icon is set.
        defaultIcon = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_android_35dp, context.getTheme());
    }

    @Override
    public final int getCount() {
        int size = 0;
        // A null list makes size() throw, and the catch turns that into 0 rows.
        try {
            size = apkItems.size();
        } catch (Exception e) {}
        return size;
    }

    @Override
    public final Object getItem(int position) {
        return apkItems.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final FileItem item;
        ApkViewHolder holder = null;
        try {
            if (view == null) {
                item = apkItems.get(position);
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_apk, null);

                holder = new ApkViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.imageView1);
                holder.checkIcon = (ImageView) view.findViewById(R.id.imageView2);
                holder.nameView = (TextView) view.findViewById(R.id.ffp_apk_name);
                holder.sizeView = (TextView) view.findViewById(R.id.ffp_apk_size);
                view.setTag(holder);

                if (Build.VERSION.SDK_INT < 12) {
                    ((RelativeLayout) view.findViewById(R.id.rr_container)).setBackgroundResource(R.drawable.bg_transparent_clicable);
                }
            } else {
                holder = (ApkViewHolder) view.getTag();
                item = apkItems.get(position);
            }

            // Tags the icon view with the row's current path, so on a recycled view it replaces
            // the previous item's path.
            holder.icon.setTag(item.path);
            holder.sizeView.setText(item.sizeText);
            holder.nameView.setText(item.name);

            // The mark is rebound on every call, so it stays in step with the shared selection
            // set, including on reused rows.
            if (A_FilePicker.selectedPaths.contains(item.path)) {
                holder.checkIcon.setImageResource(R.drawable.selected);
            } else {
                holder.checkIcon.setImageResource(R.drawable.unselected);
            }

            Bitmap icon = A_FilePicker.getCachedBitmap(item.path);
            if (icon != null) {
                holder.icon.setImageBitmap(icon);
            } else {
                holder.icon.setImageDrawable(defaultIcon);
                new ApkIconTask(holder.icon, 0).execute();
            }


        } catch (Exception e) {
            // Any failure while binding is reported, and the view is still returned, possibly only
            // partly filled.
            MyApplication.reportException(e, "Ad_apk getView");
        }
        return view;
    }

    static final class ApkViewHolder {
        ImageView icon;
        ImageView checkIcon;
        TextView nameView;
        TextView sizeView;
    }
}
