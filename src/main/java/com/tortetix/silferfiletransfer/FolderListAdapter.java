/*
 * Shows FileEntry rows from the ffp_file layout for a folder chooser and lets the user pick at
 * most one folder. Both the entry list and the chosen path are static, so every instance shares
 * them and the last constructed adapter replaces the list. The first entry's count picks the row
 * style: -1 or -4 gives a compact row with the info text hidden and a fixed-size selection area,
 * and -3 shows each entry's info text. Tapping a row's selection area toggles selectedPath and
 * updates the accept button and list held by FolderChooserFragment.instance.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public final class FolderListAdapter extends ArrayAdapter {

    public static List<FileEntry> items;

    /**
     * Path of the chosen folder, where an empty string means nothing is chosen; the accept button
     * is disabled when a tap clears it.
     */
    static String selectedPath = "";

    public FolderListAdapter(Context context, List<FileEntry> objects) {
        super(context, R.layout.ffp_file, objects);
        items = objects;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final FileEntry item;
        View view = convertView;
        FolderViewHolder holder = null;
        final ImageView checkIcon;

        try {
            if (view == null) {
                item = items.get(position);
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_file, null);

                holder = new FolderViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.row_cf_tv_name);
                holder.container = (RelativeLayout) view.findViewById(R.id.rl_selected);
                // The style is decided only when a row is inflated, so reused rows keep the layout
                // chosen from whichever list was current at that time.
                if (items.get(0).count == -1 || items.get(0).count == -4) {
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
                    // Passing -1, the value of RelativeLayout.TRUE, turns each rule on: the name
                    // is centred vertically and the 65 by 48 dp selection area is pinned to the
                    // right.
                    p.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                    holder.nameView.setLayoutParams(p);
                    view.findViewById(R.id.row_cf_tv_info).setVisibility(View.GONE);
                    p = new RelativeLayout.LayoutParams(MainActivity.dpToPixel(65), MainActivity.dpToPixel(48));
                    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
                    holder.container.setLayoutParams(p);

                    if (Build.VERSION.SDK_INT < 12) {
                        view.setBackgroundResource(R.drawable.bg_transparent_clicable);
                        holder.container.setBackgroundResource(R.drawable.bg_transparent_clicable);
                    }
                } else {
                    // infoView is looked up only in the non-compact style and stays null in the
                    // compact one, so it is written only when the first entry's count is -3.
                    holder.infoView = (TextView) view.findViewById(R.id.row_cf_tv_info);
                }
                holder.photo = (ImageView) view.findViewById(R.id.row_cf_imv_photo);
                holder.photo.setClickable(false);
                holder.checkIcon = (ImageView) view.findViewById(R.id.iv_selected);
                view.setTag(holder);
            } else {
                holder = (FolderViewHolder) view.getTag();
                item = items.get(position);
            }

            holder.nameView.setText(item.name);
            holder.photo.setImageResource(item.iconRes);
            // An entry whose count is -1 gets no selection area, and if its path is the string
            // "-1" its name is replaced with the mm9 string.
            if (item.count == -1) {
                if (item.path.equalsIgnoreCase("-1")) {
                    holder.nameView.setText(R.string.mm9);
                }
                holder.container.setVisibility(View.GONE);
            } else {
                if (items.get(0).count == -3) {
                    holder.infoView.setText(item.info);
                }
                holder.container.setVisibility(View.VISIBLE);
            }

            checkIcon = holder.checkIcon;

            // Binding a selected row re-enables the accept button, so the button follows
            // selectedPath after the list is redrawn.
            if (item.path.equals(selectedPath)) {
                checkIcon.setImageResource(R.drawable.selected);
                FolderChooserFragment.instance.get().acceptButton.setEnabled(true);
            } else {
                checkIcon.setImageResource(R.drawable.unselected);
            }

            // Setting a click listener makes a view clickable, so once a row has one it gets a
            // fresh listener bound to its current entry on each reuse.
            if (holder.container.isClickable()) {
                final FolderViewHolder finalHolder = holder;
                holder.container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= 12) {
                            ((RelativeLayout) finalHolder.container.getParent()).setScaleX(0.75f);
                            ((RelativeLayout) finalHolder.container.getParent()).setScaleY(0.75f);
                            ((RelativeLayout) finalHolder.container.getParent()).animate().scaleX(1).scaleY(1).setDuration(200)
                                    .setListener(new AnimatorListenerAdapter() {

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // Picking a new path redraws every visible row so the old row
                                    // loses its mark. Tapping the chosen path again clears it, and
                                    // only this row's icon is changed directly.
                                    if (!selectedPath.equals(item.path)) {
                                        selectedPath = item.path;
                                        FolderChooserFragment.instance.get().acceptButton.setEnabled(true);
                                        FolderChooserFragment.instance.get().listView.invalidateViews();
                                    } else {
                                        selectedPath = "";
                                        FolderChooserFragment.instance.get().acceptButton.setEnabled(false);
                                        checkIcon.setImageResource(R.drawable.unselected);
                                    }
                                }
                            });
                        } else {
                            // On API levels below 12 the same toggle is applied at once, and both
                            // branches must stay identical.
                            if (!selectedPath.equals(item.path)) {
                                selectedPath = item.path;
                                FolderChooserFragment.instance.get().acceptButton.setEnabled(true);
                                FolderChooserFragment.instance.get().listView.invalidateViews();
                            } else {
                                selectedPath = "";
                                FolderChooserFragment.instance.get().acceptButton.setEnabled(false);
                                checkIcon.setImageResource(R.drawable.unselected);
                            }
                        }
                    }
                });
            }

        } catch (Exception e) {
            MyApplication.reportException(e, "Ad_choose_folder getView");
        }

        return view;
    }

    static final class FolderViewHolder {
        TextView nameView;
        TextView infoView;
        ImageView photo;
        ImageView checkIcon;
        RelativeLayout container;
    }
}
