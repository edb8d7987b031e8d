/*
 * Checks the promotion page: it loads a fixed tracker address on setup, and when the page asks to
 * load a market link, the activity passes it on as a VIEW intent and finishes. The second half
 * shows that the screen closes even when nothing can handle the link.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PromotionPageTest extends AppHarness {
    @Test
    public void pageLoadsAndLinkOpensMarketThenCloses() {
        WebViewPsActivity page = Robolectric.buildActivity(WebViewPsActivity.class).setup().get();
        WebView web = page.findViewById(R.id.webview_ps);
        assertEquals("https://app.adjust.com/TRACKER_TOKEN", shadowOf(web).getLastLoadedUrl());

        // Calling the web client's override directly triggers the link handling without rendering
        // any page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.app");
        Intent market = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.app", market.getDataString());
        assertTrue(page.isFinishing());

        // no app takes the link nor its web address: the screen still closes
        shadowOf(app).checkActivities(true);
        // A fresh page is needed because the first one has already finished. With activity
        // checking on, Robolectric throws when no activity resolves a started intent, so this part
        // passes only if that failure is caught and finish still runs.
        WebViewPsActivity nowhere = Robolectric.buildActivity(WebViewPsActivity.class).setup().get();
        WebView nowhereWeb = nowhere.findViewById(R.id.webview_ps);
        shadowOf(nowhereWeb).getWebViewClient().shouldOverrideUrlLoading(nowhereWeb, "market://details?id=com.example.app");
        assertTrue(nowhere.isFinishing());
    }
}
