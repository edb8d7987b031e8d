/*
 * Drives the settings screen through its preferences. Tap performs a preference click as the
 * screen would, and choose runs the schedule list's change listener before storing the value.
 * Switches store their new state at once unless a scan is running, and the storage switch waits
 * for the storage permission. The schedule list sets or clears the alarm, and the link entries
 * start a browser or a mail chooser. Both helpers read the settings field, so the activity must be
 * built first.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.dalbefen.security.service.ScanAllService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppHarness {
    /**
     * Set at the start of the test; tap and choose look up preferences through it.
     */
    private SettingsActivity settings;

    private void tap(String key) {
        Preference preference = settings.findPreference(key);
        // Clicking through the screen runs the preference's change listener, so a refused change
        // leaves the stored value as it was.
        preference.performClick(settings.getPreferenceScreen());
    }

    /** Picks an entry of the list as its dialog does. */
    private void choose(String value) {
        ListPreference list = (ListPreference) settings.findPreference("scheduled_scan_list");
        // Only a value the listener accepts is written, which matches how the list's dialog
        // behaves.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    @Test
    public void switchesScheduleAndLinksWork() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("Settings", settings.getDelegate().getSupportActionBar().getTitle().toString());
        assertEquals("1.0", settings.findPreference("app_version_preference").getSummary().toString());

        // These four switches default to on, so one tap turns each off.
        for (String key : new String[]{"installation_scan_switch", "system_scan_switch", "safe_browsing_switch2",
                "superior_protection_switch"}) {
            tap(key);
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // These three default to off, so one tap turns each on; the toast checked below is the one
        // left by the last of them.
        for (String key : new String[]{"heuristic_engine_switch", "ongoing_notification_switch", "stealth_scan_switch"}) {
            tap(key);
            assertTrue(key, prefs.getBoolean(key, false));
        }
        assertEquals("This takes effect on the next scan", ShadowToast.getTextOfLatestToast());

        // storage scan first asks for the permission, and is stored once it is granted
        tap("storage_scan_switch");
        // Without the permission the change is refused, and a permission request is made instead.
        assertFalse(prefs.getBoolean("storage_scan_switch", false));
        assertEquals("Please grant the storage permission to scan files", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        // Once the permission is granted, the same tap is accepted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap("storage_scan_switch");
        assertTrue(prefs.getBoolean("storage_scan_switch", false));

        // no switch of the scan changes while a scan runs
        ScanAllService.running = true;
        tap("heuristic_engine_switch");
        // The switch stays on because changes are refused while the flag is set; the static flag
        // is reset right after so it does not carry into the rest of the test.
        assertTrue(prefs.getBoolean("heuristic_engine_switch", false));
        assertEquals("Please wait until the scan is complete", ShadowToast.getTextOfLatestToast());
        ScanAllService.running = false;

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        choose("Once a day");
        assertEquals("Once a day", prefs.getString("scheduled_scan_list", null));
        assertEquals("Scheduled scan set to once a day", ShadowToast.getTextOfLatestToast());
        // Choosing a daily schedule sets exactly one alarm, and choosing "Off" removes it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        choose("Off");
        assertEquals("Scheduled scan turned off", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

        tap("privacy_policy_preference");
        Intent policy = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://www.vendor.example/privacy.html", policy.getDataString());

        tap("volunteer_translator_preference");
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, which is read back from the chooser's extra to check
        // its recipient.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
