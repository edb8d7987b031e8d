/*
 * Feeds hand-made scan results straight into the scan service's listener to check how score,
 * category, the heuristic switch and ignored status turn into counts. It also checks the engine
 * calls and the stored-report queries that the counts rely on. Each scan builds a new service and
 * listener, so counts never carry over. The heuristic preference set for one scan, however, stays
 * in force for the later ones.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.dalbefen.core.AppInfo;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.callback.ScanItem;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.service.ScanAllService;
import com.garletor.sdk.VirusScanner;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The rules the scan counts rest on: score, category, heuristic switch and ignored items. */
public class ScanRulesTest extends AppHarness {
    /**
     * Uses the path as both package name and app name. Every report gets type 3, the type the
     * tests use for files, and status 1 marks a report as ignored.
     */
    static ScanSettings report(String name, int score, String category, int status) {
        ScanSettings r = new ScanSettings();
        r.packageName = name;
        r.appName = name;
        r.score = score;
        r.category = category;
        r.status = status;
        r.type = 3;
        return r;
    }

    /**
     * Replays the listener's callbacks in order: init begin, then init end with the item count,
     * then one result per report. Each report is put into the application's item store before its
     * result callback, and the listener's status object collects the counts.
     */
    private PrivacyHelper scan(ScanSettings... results) {
        ScanAllService service = Robolectric.buildService(ScanAllService.class).create().get();
        ScanAllService.ScanAllListener listener = service.new ScanAllListener(false);
        listener.onScanInitBegin();
        listener.onScanInitEnd(results.length);
        for (ScanSettings r : results) {
            WAApplication.getInstance().putItem(r);
            listener.onItemResult(new ScanItem(new AppInfo(app, r.packageName, 3), false), r);
        }
        return listener.status;
    }

    @Test
    public void countsFollowScoreAndCategoryAdwareFirst() {
        // Trojan 20 and Greyware 15 both count as viruses (2), while Adware 15 counts as adware,
        // so the category decides between equal scores. Riskware 10 is not counted with the
        // heuristic switch off, and neither the clean report nor the ignored Trojan adds anything,
        // yet all six count as scanned.
        PrivacyHelper status = scan(report("/f/trojan", 20, "Trojan", 0), report("/f/grey", 15, "Greyware", 0),
                report("/f/ads", 15, "Adware", 0), report("/f/risky", 10, "Riskware", 0),
                report("/f/clean", 0, "", 0), report("/f/ignored", 20, "Trojan", 1));
        assertEquals(2, status.virusCount);
        assertEquals(1, status.adwareCount);
        assertEquals(0, status.puaCount);
        assertEquals(6, status.scannedTotal);
        assertEquals("In danger", status.statusText);
        // The flagged map holds only the three counted threats: trojan, greyware and adware.
        assertEquals(3, status.flaggedItems.size());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("heuristic_engine_switch", true).commit();
        // With the switch on, a single riskware report raises the potential issue count and sets
        // the middle status.
        status = scan(report("/f/risky", 10, "Riskware", 0), report("/f/clean", 0, "", 0));
        assertEquals(1, status.puaCount);
        assertEquals("Need attention", status.statusText);
        assertEquals("Potential issues found", status.subtitle);

        status = scan(report("/f/clean", 0, "", 0));
        assertEquals("Safe", status.statusText);
    }

    @Test
    public void engineCallsReturnTheirResults() throws Exception {
        // The calls run in a fixed order: refresh the definitions, take the scanner, acquire
        // (which must return 0), scan, then release.
        ScanUtils.refreshVirusDefinitions(app);
        VirusScanner scanner = VirusScanner.getInstance(app);
        assertEquals(0, scanner.acquire(null, 0));
        assertEquals(20, scanner.scanFile(writeFile("bad.bin", MALWARE).getPath(), 3, null).score);
        scanner.release();
    }

    @Test
    public void storedScoresCompareAsNumbers() {
        store("/sdcard/low", "low", 5, "Riskware", 3, 0);
        store("/sdcard/high", "high", 100, "Trojan", 3, 0);
        SecurityDatabase db = SecurityDatabase.getInstance(app);
        // Compared as text in descending order, "5" would come before "100"; the queries return
        // 100 first, so they compare numbers. Only the Trojan report counts as a virus report.
        assertEquals(Arrays.asList("/sdcard/high"), db.listVirusReports().stream().map(r -> r.packageName).collect(Collectors.toList()));
        assertEquals(Arrays.asList("/sdcard/high", "/sdcard/low"),
                db.listReportsByCompare(">").stream().map(r -> r.packageName).collect(Collectors.toList()));
    }

    @Test
    public void storedResultsLeaveIgnoredReportsAndHeuristicOnesOut() throws Exception {
        // The Trojan is stored with status 1, so it is ignored. The heuristic switch is off by
        // default, so the riskware adds nothing either. That leaves adware as the only count,
        // while all three reports still count as scanned.
        store("/sdcard/a", "a", 20, "Trojan", 3, 1);
        store("/sdcard/b", "b", 15, "Adware", 3, 0);
        store("/sdcard/c", "c", 10, "Riskware", 3, 0);
        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        assertEquals(Arrays.asList("Need attention", "Adware found", "Virus", "0", "Adware", "1", "Potential issue", "0",
                "Total scanned", "3"), texts(card(dashboard, 0)).subList(0, 10));
        assertEquals("Adware found", dashboard.statusSubtitle.getText().toString());
    }
}
