package com.facebook.ads;

/**
 * Stand-in for the ad service's native ads manager, written for this project: no ad network is
 * reached. It holds no ads until loadAds() is called, then serves plain text ads.
 */
public class NativeAdsManager {
    private boolean loaded;

    public void loadAds() {
        // Loads at once and calls no listener, unlike the real asynchronous load.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public NativeAd nextNativeAd() {
        return loaded ? new NativeAd() : null;
    }
}
