/*
 * Checks the ongoing status notification that the dashboard posts under id 10006. With one stored
 * adware report, a dashboard opened while the ongoing switch is off posts nothing. Once the switch
 * is committed, a fresh dashboard posts an ongoing notification whose title and text follow the
 * scan status, and whose tap intent reopens the dashboard with its own action.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends AppHarness {
    @Test
    public void ongoingNotificationMatchesStatusAndOpensDashboard() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        installApp("com.example.ads", "Ads App", ADWARE);
        store("com.example.ads", "Ads App", 15, "Adware", 1, 0);
        Robolectric.buildActivity(ScanResultActivity.class).setup();
        assertNull(shadowOf(nm).getNotification(10006));

        // commit() writes synchronously, so the second dashboard reads the switch as on; the
        // notification appears on that new setup, not on the preference change itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ongoing_notification_switch", true).commit();
        Robolectric.buildActivity(ScanResultActivity.class).setup();
        Notification ongoing = shadowOf(nm).getNotification(10006);
        // Adware alone yields the middle status, not the danger status that a virus report
        // produces.
        assertEquals("Need attention", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Adware found", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        Intent click = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(ScanResultActivity.class.getName(), click.getComponent().getClassName());
        assertEquals("com.dalbefen.privacyshield.intent.action.NOTIFICATION_CLILCKED", click.getAction());
    }
}
