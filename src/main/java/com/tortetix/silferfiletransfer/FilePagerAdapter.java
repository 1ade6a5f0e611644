package com.tortetix.silferfiletransfer;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

/**
 * Five tabs, one per position 0–4. The switch in getItem, titleIds and iconIds are all indexed by
 * the same position, so they must keep the same order and length.
 */
public final class FilePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    public FilePagerAdapter(android.support.v4.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public final int getCount() {
        // Must equal the number of cases in getItem and the length of both arrays below.
        return 5;
    }

    @Override
    public final android.support.v4.app.Fragment getItem(int position) {
        // A position outside 0–4 matches no case and returns null.
        android.support.v4.app.Fragment f = null;
        switch (position) {
        case 0:
            f = new PictureFragment();
            break;

        case 1:
            f = new AudioFragment();
            break;

        case 2:
            f = new ApkFragment();
            break;

        case 3:
            f = new VideoFragment();
            break;

        case 4:
            f = new FileBrowserFragment();
            break;
        }

        return f;
    }

    final int titleIds[] = { R.string.Picture, R.string.Music, R.string.App, R.string.Video, R.string.All };

    final int iconIds[] = { R.drawable.image_title, R.drawable.sound_title, R.drawable.apk_title, R.drawable.video_title, 
            R.drawable.folder_title };

    @Override
    public final CharSequence getPageTitle(int position) {
        // the first of the leading spaces is replaced by the tab icon
        SpannableStringBuilder sb = new SpannableStringBuilder("    " + AppUtils.getResourceString(titleIds[position]));
        // If the icon cannot be loaded, the title is still returned with its leading spaces but no
        // icon.
        try {
            Drawable d = ContextCompat.getDrawable(MyApplication.instance, iconIds[position]);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            // The span covers index 0 only, so it replaces one of the four spaces and the other
            // three sit between the icon and the text.
            sb.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb;
    }
}
