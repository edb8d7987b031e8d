/*
 * Clicks the dashboard's options menu items and checks what each one starts: settings and the
 * ignore list open their activities, and feedback opens a chooser around an email send intent.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardMenuTest extends AppHarness {
    @Test
    public void menuOpensSettingsIgnoreListAndFeedbackWithReport() throws Exception {
        installApp("com.example.bad", "Bad App", MALWARE);
        store("com.example.bad", "Bad App", 20, "Trojan", 1, 0);
        // A stored score-20 report for an installed app gives the feedback mail a report line to
        // contain.
        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();

        shadowOf(dashboard).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        shadowOf(dashboard).clickMenuItem(R.id.menu_ignore_list);
        assertEquals(IgnoreListActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        shadowOf(dashboard).clickMenuItem(R.id.menu_feedback);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback"));
        // The report line is built from the stored report: package, label, a time field, "User
        // App" for type 1 and "Malware" for score 20. The full mail body serves as the failure
        // message.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT),
                email.getStringExtra(Intent.EXTRA_TEXT).contains("com.example.bad - Bad App - 0000-00-00 00:00:00 - User App - Malware"));
    }
}
