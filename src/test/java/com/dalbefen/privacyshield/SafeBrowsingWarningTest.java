/*
 * Checks the full-screen warning shown for a flagged website. The intent names the warning type
 * and the browser to return to. The type picks the title, and an unknown type falls back to the
 * generic one. The master button finishes the warning and then starts the named browser activity,
 * while the slave button only finishes it.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SafeBrowsingWarningTest extends AppHarness {
    /**
     * Builds a new warning activity on each call, always naming the same browser, so every check
     * starts from a fresh screen.
     */
    private SbAlertDialogActivity open(String type) {
        Intent intent = new Intent(app, SbAlertDialogActivity.class)
                .putExtra("sb_result_intent_extra_tag", type)
                .putExtra("sb_result_intent_extra_browser_package", "com.example.browser")
                .putExtra("sb_result_intent_extra_browser_activity", "com.example.browser.Main");
        return Robolectric.buildActivity(SbAlertDialogActivity.class, intent).setup().get();
    }

    @Test
    public void titleFollowsWarningTypeProceedOpensBrowserBackCloses() throws Exception {
        assertEquals("Malicious website", ((TextView) open("malware").findViewById(R.id.title)).getText().toString());
        assertEquals("Dangerous website", ((TextView) open("other").findViewById(R.id.title)).getText().toString());

        SbAlertDialogActivity warning = open("phishing");
        assertEquals("Phishing website", ((TextView) warning.findViewById(R.id.title)).getText().toString());
        warning.findViewById(R.id.btn_master).performClick();
        assertTrue(warning.isFinishing());
        // The browser start is not yet recorded when the click returns, so the test polls until
        // the intent shows up.
        waitFor(() -> shadowOf(warning).peekNextStartedActivity() != null);
        Intent browser = shadowOf(warning).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.example.browser.Main", browser.getComponent().getClassName());

        SbAlertDialogActivity back = open("malware");
        back.findViewById(R.id.btn_slave).performClick();
        assertTrue(back.isFinishing());
    }
}
