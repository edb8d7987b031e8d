/*
 * Checks where ads appear. The landing screen shows a loaded native ad and forwards to results
 * when closed, or goes straight on when there is no ad. The dashboard shows an ad card and removes
 * a card whose main button is clicked. A subscribed user gets no ad card after a job ends.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalbefen.security.WAApplication;
import com.facebook.ads.NativeAdsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AdsTest extends AppHarness {
    @Test
    public void landingShowsLoadedAdOrGoesStraightOn() {
        // The action set here must reach ScanResultActivity unchanged through the landing screen.
        Intent fromScan = new Intent(app, LandingActivity.class).setAction("scan done");
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, fromScan).setup().get();
        assertTrue(texts(landing.findViewById(R.id.ad_container)).contains("Sponsored"));
        assertFalse(landing.isFinishing());
        landing.closeButton.performClick();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("scan done", next.getAction());
        assertTrue(landing.isFinishing());

        // A newly built manager replaces the app's own, and the test expects the landing screen to
        // find no ad: it finishes during setup and starts the results itself.
        WAApplication.getInstance().adsManager = new NativeAdsManager();
        LandingActivity noAd = Robolectric.buildActivity(LandingActivity.class, fromScan).setup().get();
        assertTrue(noAd.isFinishing());
        assertEquals(ScanResultActivity.class.getName(), shadowOf(noAd).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adCardFollowsJobDoneUnlessSubscribed() {
        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        // Position 1, right after the first card, holds the ad.
        assertTrue(dashboard.cards.get(1) instanceof NativeAdHolder);
        assertEquals("Sponsored", texts(card(dashboard, 1)).get(0));
        Marker banner = new Marker();
        dashboard.adapter.addItem(banner);
        // Idles the main looper so the added card is bound before card() looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        card(dashboard, dashboard.cards.indexOf(banner)).findViewById(R.id.btn_master).performClick();
        assertFalse(dashboard.cards.contains(banner));

        // Setting key_subscribed to 1 before the second dashboard starts is what keeps ad cards
        // out after the job-done broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("key_subscribed", 1).commit();
        ScanResultActivity subscribed = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        subscribed.sendBroadcast(new Intent("com.dalbefen.privacyshield.intent.action.AV_JOB_DONE"));
        shadowOf(Looper.getMainLooper()).idle();
        for (Object card : subscribed.cards) {
            assertFalse(card instanceof NativeAdHolder);
        }
    }
}
