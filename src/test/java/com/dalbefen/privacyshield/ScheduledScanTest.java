/*
 * Runs a scheduled scan end to end. The alarm broadcast makes the receiver start the scan service
 * with the scheduled action; the service is then started by hand with that intent and posts
 * progress and result notifications under id 10003. Afterwards the last-run time sits in its own
 * preference file and the next daily alarm is set. A second test shows that an alarm arriving
 * while a scan runs only reschedules.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalbefen.security.receiver.ScheduledScanAlarmReceiver;
import com.dalbefen.security.service.ScanAllService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.Set;

public class ScheduledScanTest extends AppHarness {
    @Test
    public void alarmRunsScheduledScanNotifiesAndSetsAlarmAgain() throws Exception {
        // The stored value is the entry text of the schedule list, the same value the settings
        // screen writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scheduled_scan_list", "Once a day").commit();
        installApp("com.example.bad", "Bad App", MALWARE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        app.sendBroadcast(new Intent(app, ScheduledScanAlarmReceiver.class));
        // The service start is not yet recorded when sendBroadcast returns, so the test polls for
        // it.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_SCHEDULED_SCAN", start.getAction());

        // Robolectric only records service starts, so the scan runs by building the service with
        // the captured intent.
        Robolectric.buildService(ScanAllService.class, start).create().startCommand(0, 1);
        Set<String> shown = new LinkedHashSet<>();
        // The notification is replaced as the scan moves on, so each polled text is collected. The
        // loop ends once the result text appears, and the set still holds the start text seen
        // earlier; its insertion order shows up in the failure message.
        waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(10003);
            if (n != null) {
                shown.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            }
            return shown.contains("Threats found. Tap to resolve them.");
        });
        assertTrue(shown.toString(), shown.contains("Scheduled scan started"));
        assertEquals("Scheduled scan", shadowOf(nm).getNotification(10003).extras.getCharSequence(Notification.EXTRA_TITLE));

        long lastRun = app.getSharedPreferences("alarm_prefs", Context.MODE_PRIVATE).getLong("SchedScanAlarmLastRun", -1);
        // The stored run time must come from this test, within the last minute.
        assertTrue(System.currentTimeMillis() - lastRun < 60000);
        // ran just now, so the next daily run is tomorrow at 20:00
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(20, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertTrue(ScheduledScanAlarmReceiver.isScanScheduled(app));
    }

    @Test
    public void alarmDuringARunningScanStillMovesOnToTheNextPeriod() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("scheduled_scan_list", "Once a month").commit();
        // The running flag is a static field; setting it makes the receiver treat a scan as
        // already in progress.
        ScanAllService.running = true;
        app.sendBroadcast(new Intent(app, ScheduledScanAlarmReceiver.class));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // No scan is started, yet the next monthly alarm is still set in the future and no service
        // start is recorded.
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }
}
