package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's scrolling ad row: a row holding the view its provider makes for
 * the manager's next ad, if ads are loaded.
 */
public class NativeAdScrollView extends LinearLayout {
    public interface AdViewProvider {
        View createView(NativeAd nativeAd, int position);

        void destroyView(NativeAd nativeAd, View view);
    }

    public NativeAdScrollView(Context context, NativeAdsManager manager, AdViewProvider provider) {
        super(context);
        if (manager != null && manager.isLoaded()) {
            // Shows only one ad, at position 0, unlike the real row, which scrolls through several
            // ads.
            addView(provider.createView(manager.nextNativeAd(), 0));
        }
    }
}
