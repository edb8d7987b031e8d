/*
 * Runs the settings screen's definitions update, and a scan started on wifi, against a local
 * update server process that serves the files each test writes into a temp folder. Before each
 * test a fresh server starts on a free port, the JVM's https proxy is pointed at it and https
 * connections trust its certificate. After each test the server is killed and the proxy cleared.
 * The update outcome is read from the last toast, so each step depends on the files published just
 * before it.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;

import com.dalbefen.core.VdbPreferences;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.service.ScanInstallService;
import com.garletor.sdk.SCENative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Settings' "Update virus definitions" against the update server stand-in (stubs/update-server). */
public class UpdateDefinitionsTest extends AppHarness {
    private File folder;
    private Process server;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("vdb").toFile();
        int port;
        // Binding port 0 gets a free port from the OS, and the socket is closed at once so the
        // server process can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // Starts the server with this JVM's own java launcher, which runs the .java file from
        // source; the arguments are folder, port and keystore, in that order.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/update-server/UpdateServer.java",
                folder.getPath(), String.valueOf(port), "target/update-server.p12").start();
        // readLine blocks until the server prints its ready line, so no update is tried before it
        // listens; any other first line fails the setup.
        assertEquals("listening on " + port,
                new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port));
        // the app trusts the stand-in's certificate, which the build made for the update hosts
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/update-server.p12")) {
            keys.load(in, "update-server".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stopServer() {
        // The failure test already destroyed the server, and destroy does nothing to a process
        // that has ended, so calling it again here is harmless.
        server.destroy();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void publish(String name, String content) throws Exception {
        Files.write(new File(folder, name).toPath(), content.getBytes(StandardCharsets.US_ASCII));
    }

    /** Taps "Update virus definitions" and returns the toast the update ends with. */
    private String update(SettingsActivity settings) throws Exception {
        // Clearing old toasts makes the wait below stop only on the toast that this update shows.
        ShadowToast.reset();
        Preference update = settings.findPreference("update_vdb_preference");
        assertTrue(update.getOnPreferenceClickListener().onPreferenceClick(update));
        // The test waits for the toast instead of reading it right after the click, since the
        // result may come later.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void updateInstallsNewerDefinitionsThenReportsLatestFailureAndInvalid() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        publish("ver.htm", "20261201\n");
        publish("20261201.vdb", "version 20261201\nsig 20 Trojan 22 SCE_TEST_MARKER_NEWER_MALWARE\n");

        // First update: ver.htm names 20261201, so the test expects that file installed as
        // cur.vdb, its version stored in preferences and the summary showing a last update.
        assertEquals("Virus definitions updated successfully", update(settings));
        File current = new File(app.getFilesDir(), "cur.vdb");
        assertEquals(20261201, SCENative.sceGetDefVersion(current.getPath()));
        assertEquals(20261201, VdbPreferences.getLastScanVdbVersion(app));
        assertTrue(settings.findPreference("update_vdb_preference").getSummary().toString().startsWith("Last update: "));

        assertEquals("You already have the latest version", update(settings));

        publish("ver.htm", "20261202\n");
        publish("20261202.vdb", "this is not a definitions file\n");
        // A newer version whose file is not valid definitions must fail and leave cur.vdb at
        // 20261201.
        assertEquals("Update failed", update(settings));
        assertEquals(20261201, SCENative.sceGetDefVersion(current.getPath()));

        server.destroy();
        // Waiting for the process to exit ensures the port is closed before the next update tries
        // to connect.
        server.waitFor();
        assertEquals("Connect to update server failed", update(settings));
    }

    @Test
    public void scanOnWifiFirstUpdatesDefinitionsAndUsesThem() throws Exception {
        publish("ver.htm", "20261201\n");
        publish("20261201.vdb", "version 20261201\nsig 20 Trojan 22 SCE_TEST_MARKER_NEWER_MALWARE\n");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        installApp("com.example.newbad", "New Bad", "SCE_TEST_MARKER_NEWER_MALWARE");

        Robolectric.buildService(ScanInstallService.class,
                new Intent().putExtra("EXTRA_PACKAGENAME", "com.example.newbad")).create().startCommand(0, 1);
        SecurityDatabase db = SecurityDatabase.getInstance(app);
        // Score 20 is the number on the published sig line; together with the stored version
        // 20261201, it ties the scan to the definitions fetched over wifi.
        waitFor(() -> db.getReport("com.example.newbad").score == 20);
        assertEquals(20261201, VdbPreferences.getLastScanVdbVersion(app));
    }
}
