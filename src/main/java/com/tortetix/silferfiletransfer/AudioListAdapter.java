/*
 * Binds TransferItem entries to rows of the ffp_audio layout, showing the title, the item's type
 * in the artist field, its summary in the size field, a selection mark and album art. Child views
 * are cached in an AudioViewHolder kept as the row's tag. Tapping the art plays a short stretch
 * animation on API 12 and later, then opens an AudioPlayerDialog if the file still exists on disk,
 * or shows a toast otherwise. Art comes from A_FilePicker's bitmap cache, or an AlbumArtTask is
 * started on a miss.
 */
package com.tortetix.silferfiletransfer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

public final class AudioListAdapter extends ArrayAdapter {

    /**
     * Target thumbnail edge in pixels: 48 dp, converted once when the adapter is created and
     * passed to each AlbumArtTask.
     */
    int thumbSize = MainActivity.dpToPixel(48);

    List<TransferItem> items;

    public AudioListAdapter(Context context, List<TransferItem> objects) {
        super(context, R.layout.ffp_audio, objects);
        items = objects;
    }

    @Override
    public final int getCount() {
        int size = 0;
        try {
            size = items.size();
        } catch (Exception e) {}
        return size;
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
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        try {
            // Declared final so the click listener and its animation callbacks can capture it.
            final AudioViewHolder holder;

            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_audio, null);

                holder = new AudioViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.ffp_audio_name);
                holder.sizeView = (TextView) view.findViewById(R.id.ffp_audio_size);
                holder.artistView = (TextView) view.findViewById(R.id.ffp_audio_artist);
                holder.checkIcon = (ImageView) view.findViewById(R.id.iv_selected);
                holder.photo = (ImageView) view.findViewById(R.id.imv_photo);

                view.setTag(holder);

                if (Build.VERSION.SDK_INT < 12) {
                    view.setBackgroundResource(R.drawable.bg_transparent_clicable);
                }
            } else {
                holder = (AudioViewHolder) view.getTag();
            }

            final TransferItem item = items.get(position);
            holder.nameView.setText(item.title);
            holder.artistView.setText(item.type);
            holder.sizeView.setText(item.summary);
            holder.photo.setTag(item.path);

            if (A_FilePicker.selectedPaths.contains(item.path)) {
                holder.checkIcon.setImageResource(R.drawable.selected);
            } else {
                holder.checkIcon.setImageResource(R.drawable.unselected);
            }

            // A new listener is set on every bind, so a recycled row's art opens the item it now
            // shows rather than the one it was first inflated for.
            holder.photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (Build.VERSION.SDK_INT >= 12) {
                        // Stretches the art to 1.5 times its height over 200 ms, then back over
                        // another 200 ms, and the dialog opens only after the second animation
                        // ends.
                        holder.photo.animate().setDuration(200).scaleY(1.5f).setListener(new AnimatorListenerAdapter() {

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                holder.photo.animate().setDuration(200).scaleY(1).setListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // Existence is checked at tap time, not at bind time, so a
                                        // file deleted after the list was built leads to the toast
                                        // instead of the dialog.
                                        if ((new File(item.path)).exists()) {
                                            android.support.v4.app.FragmentTransaction ft = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                                            AudioPlayerDialog dialog = AudioPlayerDialog.newInstance(item.path, item.title, item.type);
                                            dialog.show(ft, "cee");
                                        } else {
                                            Toast.makeText(A_FilePicker.instanceRef.get(), AppUtils.getResourceString(R.string.mm8), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // On API levels below 12 the same open-or-toast logic runs at once, and
                        // the two branches must be kept alike.
                        if ((new File(item.path)).exists()) {
                            android.support.v4.app.FragmentTransaction ft = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                            AudioPlayerDialog dialog = AudioPlayerDialog.newInstance(item.path, item.title, item.type);
                            dialog.show(ft, "cee");
                        } else {
                            Toast.makeText(A_FilePicker.instanceRef.get(), AppUtils.getResourceString(R.string.mm8), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });


            Bitmap photo = A_FilePicker.getCachedBitmap(item.path);
            if (photo != null) {
                holder.photo.setImageBitmap(photo);
            } else {
                // Clearing the image first stops a reused row from showing another track's art
                // while the task loads.
                holder.photo.setImageBitmap(null);
                new AlbumArtTask(holder.photo, thumbSize, item.size, 0).execute();
            }

        } catch (Exception e) {
            // Failures are both reported and shown as a message, and the view is still returned.
            MyApplication.reportException(e, "Ad_audio getView");
            MainActivity.showMessage("in Ad_audio getView: " + e.toString());
        }
        return view;
    }

    static final class AudioViewHolder {
        TextView nameView;
        TextView sizeView;
        TextView artistView;
        ImageView checkIcon;
        ImageView photo;
    }
}
