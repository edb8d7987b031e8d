/*
 * Drives the launch path from the splash screen into the dashboard under Robolectric and checks
 * what a first launch leaves behind. The splash forwards its own launch intent, action and extras
 * included, and then finishes. Opening the dashboard twice afterward must still record exactly one
 * activation event and store the version preference.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalbefen.core.NameValueEntry;
import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

public class LaunchTest extends AppHarness {
    @Test
    public void splashOpensDashboardAndRecordsFirstLaunch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("k", "v");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // The hand-off to the dashboard only happens after main-looper time advances, so 400 ms of
        // simulated time must pass before the started intent can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertEquals("v", next.getStringExtra("k"));
        assertTrue(splash.isFinishing());

        // Two setups with the same intent prove the activation record is written only once; a
        // second event would make the size assertion below fail.
        Robolectric.buildActivity(ScanResultActivity.class, next).setup();
        Robolectric.buildActivity(ScanResultActivity.class, next).setup();
        List<NameValueEntry> events = SecurityDatabase.getInstance(app).listEvents(null);
        assertEquals(1, events.size());
        assertEquals("App activated", events.get(0).title);
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(app).getString("app_version_preference", null));
    }
}
