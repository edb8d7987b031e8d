/*
 * Tests the install-time scan. deliver hands a package broadcast to the manifest's receiver, which
 * starts ScanInstallService, and install runs that service by hand. Results are read from
 * notification texts, started activities and stored reports. Each test covers one outcome: a
 * virus, a safe app or a PUA, damaged definitions, an ignored app, and a removed package.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.service.ScanInstallService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class InstallScanTest extends AppHarness {
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(int id) {
        Notification n = notifications().getNotification(id);
        // Returns null when no notification with that id is posted; String.valueOf turns a missing
        // text into the string "null" rather than null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * Delivers a package broadcast to the receivers the manifest registers for it (Robolectric
     * drops the filter's data scheme, so sendBroadcast would not reach them).
     */
    private void deliver(String action, String packageName) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // Exactly one receiver must match, so a second registration for the action fails the test.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, intent);
    }

    /** Delivers the package broadcast and runs the install scan service it starts. */
    private void install(String action, String packageName) throws Exception {
        deliver(action, packageName);
        // The test waits for the receiver to start the service rather than expecting it at once.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(packageName, start.getStringExtra("EXTRA_PACKAGENAME"));
        Robolectric.buildService(ScanInstallService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void virusFoundAtInstallRaisesAlertAndOpensDashboard() throws Exception {
        // With this switch on, a second notification at id 10006 is expected besides the per-app
        // one at 10002.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ongoing_notification_switch", true).commit();
        installApp("com.example.bad", "Bad App", MALWARE);
        install(Intent.ACTION_PACKAGE_ADDED, "com.example.bad");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals("Bad App is a virus!", text(10002));
        assertEquals("Virus found", text(10006));
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanResultActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("ScanInstalledFoundVirusLaunchDashboard", dashboard.getAction());
        assertEquals(20, SecurityDatabase.getInstance(app).getReport("com.example.bad").score);
    }

    @Test
    public void cleanAppIsSafeAndPuaDependsOnHeuristicEngine() throws Exception {
        installApp("com.example.clean", "Clean App", "plain bytes");
        install(Intent.ACTION_PACKAGE_ADDED, "com.example.clean");
        // Each scan reposts id 10002, which replaces the earlier notification, so its text tells
        // the latest result.
        waitFor(() -> "Clean App is safe".equals(text(10002)));

        installApp("com.example.risky", "Risky App", RISKWARE);
        install(Intent.ACTION_PACKAGE_ADDED, "com.example.risky");
        waitFor(() -> "Risky App is safe".equals(text(10002)));

        // Turning the heuristic switch on changes the outcome for the same signature to a
        // potentially unwanted app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("heuristic_engine_switch", true).commit();
        installApp("com.example.risky2", "Risky Two", RISKWARE);
        install(Intent.ACTION_PACKAGE_ADDED, "com.example.risky2");
        waitFor(() -> "Risky Two is a potentially unwanted app".equals(text(10002)));
        // Unlike a virus, a PUA result starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void damagedDefinitionsStopTheServiceWithoutAResult() throws Exception {
        installApp("com.example.bad", "Bad App", MALWARE);
        ServiceController<ScanInstallService> service = Robolectric.buildService(ScanInstallService.class,
                new Intent().putExtra("EXTRA_PACKAGENAME", "com.example.bad")).create();
        // The definitions file is damaged after create and before startCommand, so the damaged
        // file is what the scan command finds.
        Files.write(new File(app.getFilesDir(), "cur.vdb").toPath(), "damaged".getBytes(StandardCharsets.US_ASCII));
        service.startCommand(0, 1);
        // Both checks run right after startCommand returns, with no waiting.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(SecurityDatabase.getInstance(app).listAllReports().isEmpty());
    }

    @Test
    public void ignoredAppStaysIgnoredOnRescan() throws Exception {
        installApp("com.example.bad", "Bad App", MALWARE);
        ScanSettings known = new ScanSettings();
        known.packageName = "com.example.bad";
        known.score = 20;
        known.status = 1;
        // A stored report with status 1 and score 20 stands for an earlier result that is on the
        // ignore list.
        SecurityDatabase.getInstance(app).insertReport(known);
        install(Intent.ACTION_PACKAGE_REPLACED, "com.example.bad");
        waitFor(() -> "Bad App is on the ignore list".equals(text(10002)));
    }

    @Test
    public void removedPackageRecordsThreatAndDropsReport() throws Exception {
        ScanSettings gone = new ScanSettings();
        gone.packageName = "com.example.gone";
        gone.appName = "Gone App";
        gone.score = 20;
        SecurityDatabase db = SecurityDatabase.getInstance(app);
        db.insertReport(gone);

        // No app is installed for this package; only the stored report and the broadcast exist.
        deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.gone");
        waitFor(() -> db.getReport("com.example.gone").packageName.isEmpty());
        // The removed report's score of 20 shows up in the log as a Virus removal.
        assertEquals("Removed Virus: Gone App", db.listEvents("1").get(0).title);
        assertTrue(db.listAllReports().isEmpty());
    }
}
