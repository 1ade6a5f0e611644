// Stand-in for Facebook Audience Network's MediaView: an empty view that a layout can hold.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class MediaView extends View {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the ad, unlike the real view, which shows its media.
     */
    public void setNativeAd(NativeAd ad) {
    }
}
