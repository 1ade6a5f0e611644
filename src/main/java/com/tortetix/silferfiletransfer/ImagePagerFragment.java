/*
 * Full-screen pager that swipes through PictureFragment's images, or through searchResults while a
 * search id is set, and opens at the position given in the arguments. A static weak reference
 * tracks the live instance. onCreate sets it, and onDetach and removeFromPager clear it;
 * removeFromPager also removes the fragment through the activity's fragment manager. The page
 * count is taken once, when the view is created. Each page is an ImageFragment built from its
 * index, and full-screen mode follows the view's lifetime.
 */
package com.tortetix.silferfiletransfer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public final class ImagePagerFragment extends Fragment {

    /**
     * Weak, so the static field does not hold the fragment in memory; null when no pager is live.
     */
    static WeakReference<Fragment> currentFragment;
    int position;

    boolean isImage;

    public static void removeFromPager() {
        if (currentFragment != null) {
            // Removes the fragment through the activity's support fragment manager; commit
            // schedules the removal instead of running it at once.
            A_FilePicker.instanceRef.get().getSupportFragmentManager().beginTransaction().remove(currentFragment.get()).commit();
            currentFragment.clear();
            // Setting the field to null makes a second call a no-op.
            currentFragment = null;
        }

    }

    static ImagePagerFragment newInstance(final int position) {
        // An analytics event is sent each time a pager is created.
        MyApplication.trackEvent("View", "Image", "Slide", -1);
        final ImagePagerFragment f = new ImagePagerFragment();

        final Bundle args = new Bundle();
        args.putInt("position", position);
        args.putBoolean("isImage", true);
        f.setArguments(args);

        return f;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = this.getArguments();
        if (args != null) {
            position = args.getInt("position");
            isImage = args.getBoolean("isImage");
        }
        // Each new instance overwrites the reference, so the most recently created pager is the
        // one that is tracked.
        currentFragment = new WeakReference<Fragment>(this);
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.display_image_pager, container, false);
        final ViewPager mPager = (ViewPager) v.findViewById(R.id.pager);

        // The size is read once. Items added to or removed from the list later do not change the
        // adapter's count.
        final int pageCount = PictureFragment.searchId == -1
                ? PictureFragment.images.size() : PictureFragment.searchResults.size();
        // The child fragment manager makes the pages belong to this fragment, so they go away with
        // it.
        final ImagePagerAdapter adapter = new ImagePagerAdapter(getChildFragmentManager(), pageCount);
        // Keeps one page on each side of the visible one alive.
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(adapter);
        // Set after the adapter is attached, so that the position maps onto existing pages.
        mPager.setCurrentItem(position);
        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Full screen is switched on here and off again in onDestroyView.
        A_FilePicker.setFullScreen(true);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        A_FilePicker.setFullScreen(false);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Drops the static reference so removeFromPager does nothing once this fragment is
        // detached.
        if (currentFragment != null) {
            currentFragment = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    public static final class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed when the adapter is built; getCount always returns it.
         */
        private final int pageCount;

        public ImagePagerAdapter(final FragmentManager fm, final int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final Fragment getItem(final int position) {
            // The position is passed on as the list index that ImageFragment reads back in
            // onCreate.
            return ImageFragment.newInstance(position);
        }

        @Override
        public final CharSequence getPageTitle(final int position) {
            // Pages have empty titles.
            return "";
        }
    }
}
