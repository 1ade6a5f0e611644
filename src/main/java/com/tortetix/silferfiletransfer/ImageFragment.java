/*
 * Shows one image from PictureFragment's shared lists, together with an icon that toggles whether
 * that image's path is selected in A_FilePicker. newInstance puts the list index into the
 * arguments bundle, onCreate reads it into resId, and onCreateView uses it to pick the item from
 * images or searchResults. A click on the icon updates the shared selection state, then refreshes
 * the picture list's icon, the picker UI and whichever list view is showing. Image loading waits
 * until the first pre-draw, because only then does the view have its laid-out size.
 */
package com.tortetix.silferfiletransfer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.io.File;

public final class ImageFragment extends Fragment {

    /**
     * Index into PictureFragment's current list, or -1 when the fragment was created without
     * arguments; with -1, onCreateView returns the bare layout.
     */
    private int resId;

    /**
     * The index goes into the arguments bundle rather than a field, because the framework keeps
     * arguments when it recreates the fragment.
     */
    static ImageFragment newInstance(final int resId) {
        final ImageFragment f = new ImageFragment();

        final Bundle args = new Bundle();
        args.putInt("resId", resId);
        f.setArguments(args);

        return f;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = this.getArguments();

        // When there are no arguments, -1 is used as the sentinel value.
        resId = args != null ? args.getInt("resId") : -1;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.display_image, container, false);
        final TouchImageView photoView = (TouchImageView) v.findViewById(R.id.iv_photo);

        final ImageView selectedIcon = (ImageView) v.findViewById(R.id.iv_selected);

        if (resId != -1) {
            final ShareItem item;
            // The pager counts its pages by this same searchId test, so the index lines up with
            // the list that was chosen when the pager was built.
            if (PictureFragment.searchId == -1) {
                item = PictureFragment.images.get(resId);
            } else {
                item = PictureFragment.searchResults.get(resId);
            }
            // The icon's first state comes from selectedPaths, not from item.selected.
            if (A_FilePicker.selectedPaths.contains(item.path)) {
                selectedIcon.setImageResource(R.drawable.selected);
            } else {
                selectedIcon.setImageResource(R.drawable.unselected);
            }
            selectedIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // Selection changes only when updateItemSelected reports success. item.selected
                    // and selectedCount then change together, so the count stays in step with
                    // selectedPaths.
                    if (!A_FilePicker.selectedPaths.contains(item.path)) {
                        if (A_FilePicker.updateItemSelected(item.path, true)) {
                            item.selected = true;
                            PictureFragment.selectedCount++;
                            selectedIcon.setImageResource(R.drawable.selected);
                        }
                    } else {
                        if (A_FilePicker.updateItemSelected(item.path, false)) {
                            item.selected = false;
                            PictureFragment.selectedCount--;
                            selectedIcon.setImageResource(R.drawable.unselected);
                        }
                    }
                    // These refreshes run after both branches, including when updateItemSelected
                    // refused the change.
                    PictureFragment.refreshSelectIcon();
                    A_FilePicker.updateSelectionUi();

                    // Only the view that matches isGrid is invalidated, so its rows redraw with
                    // the new selection marks.
                    if (PictureFragment.isGrid) {
                        PictureFragment.instance.get().gridView.invalidateViews();
                    } else {
                        PictureFragment.instance.get().listView.invalidateViews();
                    }
                }
            });

            // Before layout, the measured size is zero, so the load is deferred to the first
            // pre-draw.
            photoView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public final boolean onPreDraw() {
                            // The listener removes itself first, so the load starts only once per
                            // view.
                            photoView.getViewTreeObserver().removeOnPreDrawListener(this);
                            final int finalHeight = photoView.getMeasuredHeight();
                            final int finalWidth = photoView.getMeasuredWidth();
                            photoView.setTag(item.path);

                            // If the path no longer exists on disk, no task is started and the
                            // view stays empty.
                            if (new File(item.path).exists()) {
                                final FileImageTask task = new FileImageTask(photoView, finalWidth, finalHeight);
                                task.execute();
                            }
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    });
        }
        return v;
    }
}
