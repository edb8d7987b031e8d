package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

/**
 * Stand-in for the ad service's native ad: a plain text ad with no images. A registered view gets
 * the ad's touch listener.
 */
public class NativeAd {
    private View.OnTouchListener touchListener;
    private View registeredView;

    public static class Image {
        private int width;
        private int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    public String getAdTitle() {
        return "Sponsored";
    }

    public String getAdBody() {
        return "An ad from the stand-in ad service.";
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    /**
     * Returns null in this stub, unlike the real SDK, which returns the loaded ad's icon.
     */
    public Image getAdIcon() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    /**
     * The argument is ignored in this stub.
     */
    public void setMediaViewAutoplay(boolean autoplay) {
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnTouchListener(touchListener);
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnTouchListener(null);
            registeredView = null;
        }
    }

    /**
     * The stand-in's ads have no images, so nothing is fetched or drawn.
     */
    public static void downloadAndDisplayImage(Image image, ImageView view) {
    }
}
