/*
 * Wraps one NativeAd in a package-visible field set by the constructor.
 */
package com.dalbefen.privacyshield;

import com.facebook.ads.NativeAd;

public final class NativeAdHolder {
    NativeAd nativeAd;

    public NativeAdHolder(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
