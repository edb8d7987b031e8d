/*
 * Runs a full scan over three installed apps, one for each of two test signatures plus a clean
 * one. The scan starts from the dashboard's scan card and runs through ScanAllService. The test
 * then checks the progress broadcasts, the card's result, the stored reports, the logged event and
 * the results shown after the landing screen.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.service.ScanAllService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class FullScanTest extends AppHarness {
    @Test
    public void deepScanFindsTheSignaturesAndShowsFreshResults() throws Exception {
        installApp("com.example.bad", "Bad App", MALWARE);
        installApp("com.example.ads", "Ads App", ADWARE);
        installApp("com.example.clean", "Clean App", "nothing to see");

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        assertTrue(texts(card(dashboard, 0)).contains("Never scanned"));
        card(dashboard, 0).findViewById(R.id.btn_master).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_SCAN_ALL", start.getAction());

        // The service is built from the intent the card started and run with flags 0 and start id
        // 1; the test then waits rather than assuming the scan ends within startCommand.
        Robolectric.buildService(ScanAllService.class, start).create().startCommand(0, 1);
        // The dashboard finishing marks the end of the scan here, since it then moves on to the
        // landing screen.
        waitFor(dashboard::isFinishing);

        // progress went item by item to the total, then the card showed the result
        int done = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dalbefen.privacyshield.intent.action.SCE_SCAN_ONE_END".equals(sent.getAction())) {
                // Every per-item broadcast carries a total of 3 and a current count that rises 1,
                // 2, 3 in send order.
                assertEquals(3, sent.getIntExtra("EXTRA_PROGRESSBAR_TOTAL", 0));
                assertEquals(++done, sent.getIntExtra("EXTRA_PROGRESSBAR_CURRENT", 0));
            }
        }
        assertEquals(3, done);
        // Counts read from the card: one virus, one adware, no potential issue and three items
        // scanned.
        assertEquals(Arrays.asList("In danger", "Virus found", "Virus", "1", "Adware", "1", "Potential issue", "0",
                "Total scanned", "3", "Deep scan"), texts(card(dashboard, 0)));

        SecurityDatabase db = SecurityDatabase.getInstance(app);
        ScanSettings bad = db.getReport("com.example.bad");
        assertEquals(20, bad.score);
        assertEquals("Trojan", bad.category);
        assertEquals("22,7", bad.threatCodes);
        assertEquals("Adware", db.getReport("com.example.ads").category);
        assertEquals(0, db.getReport("com.example.clean").score);
        assertEquals("Scanned 3 items: 1 safe, 1 virus, 1 adware.", db.listEvents("1").get(0).title);

        // the finished scan goes on through the landing screen to fresh results
        Intent landing = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
        LandingActivity ad = Robolectric.buildActivity(LandingActivity.class, landing).setup().get();
        ad.closeButton.performClick();
        ScanResultActivity results = Robolectric.buildActivity(ScanResultActivity.class,
                shadowOf(ad).getNextStartedActivity()).setup().get();
        // After the scan the card offers Resolve all, and the flagged apps follow as cards 1 and
        // 2, virus before adware.
        assertTrue(texts(card(results, 0)).contains("Resolve all"));
        assertEquals("Bad App", texts(card(results, 1)).get(0));
        assertEquals("Ads App", texts(card(results, 2)).get(0));
    }
}
