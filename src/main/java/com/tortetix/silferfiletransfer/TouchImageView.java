/*
 * An ImageView subclass with no behaviour of its own: its one constructor passes the context and
 * the XML attributes straight to ImageView, so layouts can inflate it.
 */
package com.tortetix.silferfiletransfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of the picture viewers (ImageViewDialog, ImageFragment). It shows the picture
 * that FileImageTask loads into it; the callers need nothing beyond a plain ImageView.
 */
public class TouchImageView extends ImageView {
    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
