/*
 * Reacts to the actions registered by ScanResultActivity.onResume, so it fires only while that
 * activity is resumed. AV_JOB_DONE adds an ad card or loads ads, SCE_BOOST_INIT_END stores boost
 * results, UpdateScanResultStatus reruns updateStatus, SCAN_FINISH leaves for LandingActivity, and
 * every other action refreshes row 0.
 */
package com.dalbefen.privacyshield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.ads.NativeAd;
import com.dalbefen.security.WAApplication;

/**
 * Handles the actions registered in ScanResultActivity.onResume by updating that activity's ads,
 * boost card, scan card and status.
 */
final class StatusReceiver extends BroadcastReceiver {
  private final com.dalbefen.privacyshield.ScanResultActivity activity;

  StatusReceiver(ScanResultActivity activity) {
    super();
    this.activity = activity;
  }
  
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (intent != null) {
      // Subscribed users (key_subscribed equal to 1) get no ad, and nothing happens without an ads
      // manager.
      if (intent.getAction().equals("com.dalbefen.privacyshield.intent.action.AV_JOB_DONE")) {
        SharedPreferences prefs = this.activity.prefs;
        String keySubscribed = "key_subscribed";
        if (prefs.getInt(keySubscribed, 0) == 1) {
          return;
        }

        if (this.activity.adsManager == null) {
          return;
        }

        // A loaded ad is placed at position 1, just under the summary card, unless the current ad
        // card is already listed; any failure is only logged.
        if (this.activity.adsManager.isLoaded()) {
          ScanResultActivity resultActivity = this.activity;
          try {
            if (resultActivity.adsManager != null && resultActivity.adsManager.isLoaded()
                    && !resultActivity.cards.contains(resultActivity.adCard)) {
              NativeAd ad = resultActivity.adsManager.nextNativeAd();
              resultActivity.adCard = new NativeAdHolder(ad);
              resultActivity.adapter.insertItem(resultActivity.adCard, 1);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          return;
        }

        // When no ad is loaded, a load is requested and any pending retry flag is cleared.
        if(this.activity.adRetryPending) {
          this.activity.adsManager.loadAds();
          this.activity.adRetryPending = false;
        } else {
          this.activity.adsManager.loadAds();
        }

        return;
      }

      if (intent.getAction().equals("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_BEGIN")) {
        return;
      }

      if (intent.getAction().equals("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_END")) {
        // Both boost extras must be present. The shared boost card takes both values, but the card
        // appears only for a positive memory figure.
        WAApplication.getInstance().boostCard.memory = intent.getExtras().getInt("EXTRA_BOOST_MEM");
        WAApplication.getInstance().boostCard.appCount = intent.getExtras().getInt("EXTRA_BOOST_APP");
        if (WAApplication.getInstance().boostCard.memory > 0) {
          this.activity.scanSummary.boostMemory = WAApplication.getInstance().boostCard.memory;
          this.activity.refreshBoostCard();
        }
      } else if (intent.getAction().equals("UpdateScanResultStatus")) {
        this.activity.updateStatus();
      } else if (intent.getAction().equals("com.dalbefen.privacyshield.intent.action.SCAN_FINISH")) {
        // The finished scan goes on through the landing screen to a fresh dashboard.
        this.activity.startActivity(new Intent(this.activity, LandingActivity.class));
        // Finishing takes this screen off the back stack, so returning from the landing screen
        // does not show stale results.
        this.activity.finish();
      } else {
        // Scan progress: the scan card at row 0 shows the shared status.
        this.activity.adapter.notifyItemChanged(0);
      }
    }
  }
}
