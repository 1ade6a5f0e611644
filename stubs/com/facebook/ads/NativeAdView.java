// Stand-in for Facebook Audience Network's NativeAdView: renders a loaded NativeAd as an empty
// view of the given height.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public final class NativeAdView {
    public enum Type {
        HEIGHT_300
    }

    /**
     * Draws nothing from the ad, unlike the real template.
     */
    public static View render(Context context, NativeAd ad, Type type) {
        return new View(context);
    }
}
