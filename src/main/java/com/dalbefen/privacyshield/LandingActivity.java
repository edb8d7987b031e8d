/*
 * Shows a full-screen native ad, then forwards to ScanResultActivity with the action and extras of
 * the intent that opened this screen. When the application's ads manager is missing, not loaded,
 * or has no ad to give, it forwards at once and finishes. Otherwise the ad's text, icon, cover
 * media and choices view are bound into the inflated ad unit. Back, the close button, and lifting
 * a touch on the ad each start the same target intent and finish.
 */
package com.dalbefen.privacyshield;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.notify.ScanUtils;

import java.util.Random;

public class LandingActivity extends android.support.v7.app.AppCompatActivity {

    public Intent     targetIntent;
    
    public NativeAd   nativeAd;
    
    public Button      closeButton;
    
    @Override
    public void onBackPressed() {
        // Starts the result screen before the default back handling finishes this one.
        startActivity(targetIntent);
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_landing);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ad_container);
        // With a non-null root, inflate attaches the layout to adContainer and returns adContainer
        // itself. Later findViewById calls therefore search the whole container.
        LinearLayout view = (LinearLayout) LayoutInflater.from(LandingActivity.this).inflate(R.layout.ad_unit_full_screen, adContainer);
        
        closeButton = (Button)view.findViewById(R.id.close_bt);
        
        Intent _intent = getIntent();

        // Copying the action and extras hands the result screen the same request data this screen
        // received.
        targetIntent = new Intent(this, ScanResultActivity.class);
        if (_intent != null) {
            targetIntent.setAction(_intent.getAction());
            Bundle extras = _intent.getExtras();
            if (extras != null) {
                targetIntent.putExtras(extras);
            }
        }

        WAApplication app = WAApplication.getInstance();
        boolean adLoaded = false;
        // A null manager counts as not loaded, so nextNativeAd is only called on a manager that
        // reports itself loaded.
        if (app.adsManager == null) {
            adLoaded = false;
        } else {
            adLoaded = app.adsManager.isLoaded();
        }
        nativeAd = adLoaded ? app.adsManager.nextNativeAd() : null;
        if(nativeAd == null){
            startActivity(targetIntent);
            finish();
            return;
        }
        else {
        	// Returning false leaves the touch unconsumed, so the ad library's own click handling
        	// still receives it. The forward happens when the finger lifts.
        	nativeAd.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getActionMasked();
					if(action == MotionEvent.ACTION_UP){
						startActivity(targetIntent);
			            finish();
					}
					return false;
				}
			});
            // Clears any earlier view binding of this ad before it is registered with the layout
            // below.
            nativeAd.unregisterView();
            NativeAd ad = nativeAd;
            View adView = view;
            ImageView adIcon = (ImageView) adView
                    .findViewById(R.id.nativeAdIcon);
            final TextView adTitle = (TextView) adView
                    .findViewById(R.id.nativeAdTitle);
            final TextView adBody = (TextView) adView
                    .findViewById(R.id.nativeAdBody);
            Button callToActionButton = (Button) adView
                    .findViewById(R.id.nativeAdCallToAction);
            ViewGroup choicesContainer = (RelativeLayout) adView
                    .findViewById(R.id.ad_choices_container);

            MediaView adMedia = (MediaView) adView
                    .findViewById(R.id.nativeAdMedia);
            ad.setMediaViewAutoplay(true);

            // Set the Text.
            String callToAction = ad.getAdCallToAction();
            // A null or empty call-to-action or title keeps the layout's default text. The body is
            // set whenever it is non-null, even when empty.
            if (null != callToAction && !callToAction.isEmpty()) {
                callToActionButton.setText(callToAction);
            }
            String adTitleString = ad.getAdTitle();
            if (null != adTitleString && !adTitleString.isEmpty()) {
                adTitle.setText(adTitleString);
            }
            String adBodyString = ad.getAdBody();
            if (null != adBodyString) {
                adBody.setText(adBodyString);
            }

            // Download and display the ad icon.
            NativeAd.Image adIconImage = ad.getAdIcon();
            NativeAd.downloadAndDisplayImage(adIconImage, adIcon);

            NativeAd.Image adCoverImage = ad.getAdCoverImage();
            // On a 1080x1920 screen, a 1200x627 image gives ratio 0.9 and height 564, which is
            // under the cap of 640 (1920 / 3). A 600x600 image gives 1080, which is cut to 640.
            // Without a cover image the media view is left unbound.
            if (adCoverImage != null) {
                // Scale the media view to the screen width, capped at a third of the screen height.
                int imageWidth = adCoverImage.getWidth();
                int imageHeight = adCoverImage.getHeight();

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                int width = metrics.widthPixels;
                int height = metrics.heightPixels;

                int finalWidth = width;
                double ratio = (double) width / imageWidth;
                int finalHeight = (int) (imageHeight * ratio);

                int maxheight = height / 3;
                finalHeight = Math.min(finalHeight, maxheight);

                adMedia.setLayoutParams(new RelativeLayout.LayoutParams(
                        finalWidth, finalHeight));
                adMedia.setNativeAd(ad);
            }

            if (choicesContainer != null) {
                AdChoicesView adChoicesView = new AdChoicesView(
                        LandingActivity.this, ad);
                choicesContainer.addView(adChoicesView);
            }

            TextView tv = (TextView) adView.findViewById(R.id.like_chance);

            // nextInt(15) yields 0 to 14, so the counter animates to a value from 75 to 89.
            int fakeChance = new Random().nextInt(15) + 75;

            ScanUtils.animateCounter(fakeChance, tv,
                    getString(R.string.chance_you_might_like));

            // Register the whole ad view to listen for clicks.
            ad.registerViewForInteraction(adView);
            
            
            // Close uses the same forward as back and the ad touch, so every exit leads to the
            // result screen.
            closeButton.setOnClickListener(new View.OnClickListener() {

                
                @Override
                public void onClick(View v) {
                    startActivity(targetIntent);
                    finish();
                }
            });
        }
    }
}
