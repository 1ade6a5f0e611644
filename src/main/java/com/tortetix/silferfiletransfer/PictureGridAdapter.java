/*
 * Binds the cells of a picture grid in PictureFragment. getView inflates or recycles a cell
 * through PictureViewHolder, shows its selection state from A_FilePicker.selectedPaths, and shows
 * a cached thumbnail or starts a FileImageTask. It then attaches tap and long-press handlers to
 * the overlay. A tap toggles the picture's selection through A_FilePicker.updateItemSelected and
 * refreshes the dependent screens. A long press opens an ImagePagerFragment at the cell's position
 * if the file still exists.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Grid cells for pictures. A selection is kept in A_FilePicker.selectedPaths,
 * PictureFragment.images[position].selected and PictureFragment.selectedCount, and the click
 * handler must update all three together.
 */
public final class PictureGridAdapter extends ArrayAdapter {

    /**
     * The same list handed to ArrayAdapter; getCount, getItem and getView all read it.
     */
    List<ShareItem> items;
    /**
     * Worked out once when the adapter is created. It serves both as the decode size for
     * FileImageTask and as the cache-key suffix.
     */
    final int thumbSize = MainActivity.dpToPixel(48);

    public PictureGridAdapter(Context context, List<ShareItem> objects) {
        super(context, R.layout.ffp_picture, objects);
        items = objects;
    }

    @Override
    public final int getCount() {
        // Returns 0 instead of throwing when items cannot be read, for example when it is null.
        int size = 0;
        try {
            size = items.size();
        } catch (Exception e) {}
        return size;
    }

    @Override
    public final Object getItem(int location) {
        // No bounds check: location must be below getCount().
        return items.get(location);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        final PictureViewHolder holder;
        View view = convertView;
        final ShareItem item;

        try {
            if (view == null) {
                // Inflated with no parent, so the root's layout params come from the grid when the
                // cell is attached.
                view = LayoutInflater.from(getContext()).inflate(R.layout.ffp_picture, null);

                holder = new PictureViewHolder();
                holder.thumb = (ImageView) view.findViewById(R.id.imageView1);
                holder.checkIcon = (ImageView) view.findViewById(R.id.imageView2);
                holder.overlay = (ImageView) view.findViewById(R.id.iv_over);
                // On API 16 and up, the thumbnail and overlay are made as tall as a grid column is
                // wide. This happens only at inflation, so recycled cells keep the height they
                // were built with.
                if (Build.VERSION.SDK_INT >= 16) {
                    PictureFragment.instance.get().gridView.getColumnWidth();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumb.getLayoutParams();
                    params.height = PictureFragment.instance.get().gridView.getColumnWidth();
                    holder.thumb.setLayoutParams(params);
                    // The overlay is given the same LayoutParams object as the thumbnail, so it
                    // covers the same area.
                    holder.overlay.setLayoutParams(params);
                }
                view.setTag(holder);
            } else {
                holder = (PictureViewHolder) view.getTag();
            }

            item = items.get(position);
            // The thumbnail view carries the item's path as its tag, and this same view is what
            // FileImageTask receives below.
            holder.thumb.setTag(item.path);

            // A selected picture shows the check icon and is drawn at half opacity. View.setAlpha
            // exists only from API 11.
            if (A_FilePicker.selectedPaths.contains(item.path)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= 11) {
                    holder.thumb.setAlpha(0.5f);
                }
            } else {
                holder.checkIcon.setVisibility(View.INVISIBLE);
                if (Build.VERSION.SDK_INT >= 11) {
                    holder.thumb.setAlpha(1f);
                }
            }

            // The cache key is the path with thumbSize appended. For example, "/sdcard/a.jpg" with
            // 144 gives "/sdcard/a.jpg144", so a bitmap cached at another size is not reused.
            Bitmap bmp = A_FilePicker.getCachedBitmap(item.path + thumbSize);
            if (bmp != null) {
                holder.thumb.setImageBitmap(bmp);
            } else {
                // Cleared so a recycled cell does not show the previous picture until
                // FileImageTask finishes.
                holder.thumb.setImageBitmap(null);
                new FileImageTask(holder.thumb, thumbSize).execute();
            }

            // Records only the position most recently bound, which need not be a selected or
            // clicked cell.
            selectedPosition = position;
            
            final PictureViewHolder finalHolder = holder;

            holder.overlay.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The branch is chosen from selectedPaths at click time, not from the state
                    // shown when the cell was bound.
                    if (A_FilePicker.selectedPaths.contains(item.path)) {
                        // The local flags, count and alpha change only when updateItemSelected
                        // reports success. Otherwise only the shared selection UI is refreshed.
                        if (A_FilePicker.updateItemSelected(item.path, false)) {
                            finalHolder.checkIcon.setVisibility(View.INVISIBLE);
                            // PictureFragment.images is indexed with the same position as items,
                            // so both lists must keep the same order.
                            PictureFragment.images.get(position).selected = false;
                            PictureFragment.selectedCount--;
                            if (Build.VERSION.SDK_INT >= 11) {
                                finalHolder.thumb.setAlpha(1f);
                            }
                        }
                    } else {
                        if (A_FilePicker.updateItemSelected(item.path, true)) {
                            PictureFragment.images.get(position).selected = true;
                            if (Build.VERSION.SDK_INT >= 11) {
                                finalHolder.thumb.setAlpha(0.5f);
                            }
                            finalHolder.checkIcon.setVisibility(View.VISIBLE);
                            PictureFragment.selectedCount++;
                        }
                    }
                    // These two refreshes run after both branches, even when updateItemSelected
                    // reported no change.
                    A_FilePicker.updateSelectionUi();
                    PictureFragment.refreshSelectIcon();

                    // The file browser list is redrawn only if it exists and this picture's path
                    // contains the browser's current path, so its checkmarks match this grid.
                    if (FileBrowserFragment.fragmentRef.get().listView != null && item.path.contains(FileBrowserFragment.currentPath)) {
                        FileBrowserFragment.fragmentRef.get().listView.invalidateViews();
                    }
                }
            });

            holder.overlay.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    // The file is checked at press time. A missing file gives a long toast instead
                    // of the pager.
                    if ((new File(item.path)).exists()) {
                        // Two transactions are committed in this order. The second acts on the
                        // fragment that the first added under the tag "display".
                        android.support.v4.app.FragmentTransaction ft = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                        // The pager is opened at this cell's grid position.
                        ImagePagerFragment imageFragment = ImagePagerFragment.newInstance(position);
                        ft.add(R.id.frameLayout_main, imageFragment, "display");
                        ft.commit();

                        android.support.v4.app.FragmentTransaction ft2 = A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction();
                        ft2.show(imageFragment);
                        // Only the show transaction is placed on the back stack.
                        ft2.addToBackStack((String) null);
                        ft2.commit();
                    } else {
                        Toast.makeText(getContext(), R.string.mm8, Toast.LENGTH_LONG).show();
                    }
                    // Returns true even when the file is missing, so the long press is consumed
                    // either way.
                    return true;
                }
            });

        } catch (Exception e) {
            // On any failure the partly bound view is dropped and null is returned.
            view = null;
            MyApplication.reportException(e, "Ad_picture get view");
        }
        return view;
    }

    int selectedPosition;

    /**
     * Caches the three image views found once per inflated cell, so recycled cells skip
     * findViewById.
     */
    static final class PictureViewHolder {
        ImageView thumb;
        ImageView overlay;
        ImageView checkIcon;
    }
}
