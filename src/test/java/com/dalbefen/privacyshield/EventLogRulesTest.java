/*
 * Calls SecurityDatabase's event methods and ThreatNotifier directly, with no screen, and reads
 * the titles back through listEvents, whose index 0 the tests treat as the newest.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ThreatNotifier;

import org.junit.Test;

/** The event log keeps no repeated line, trims its oldest events, and records threats by score. */
public class EventLogRulesTest extends AppHarness {
    @Test
    public void repeatedEventIsSkippedAndLogIsTrimmed() {
        SecurityDatabase db = SecurityDatabase.getInstance(app);
        db.insertEvent(101, "Virus", "Bad App");
        // The same code, category and name twice: the log keeps only one of them.
        db.insertEvent(101, "Virus", "Bad App");
        assertEquals(1, db.listEvents(null).size());

        for (int i = 0; i < 100; i++) {
            db.insertEvent(102, "Virus", "App " + i);
        }
        // One plus 100 distinct events were inserted and trimming leaves 71; the newest, App 99,
        // is kept.
        assertEquals(71, db.listEvents(null).size());
        assertEquals("Ignored Virus: App 99", db.listEvents("1").get(0).title);
    }

    @Test
    public void threatEventsFollowScoreAndHeuristicSwitch() {
        SecurityDatabase db = SecurityDatabase.getInstance(app);
        ScanSettings report = new ScanSettings();
        report.packageName = "com.example.a";
        report.appName = "A";
        for (int score : new int[]{0, 5, 10}) {
            report.score = score;
            // With the heuristic switch off, scores 0, 5 and 10 record nothing and return -1.
            assertEquals(-1, ThreatNotifier.recordRemovedEvent(app, report));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("heuristic_engine_switch", true).commit();
        // Score 10 is still set from the loop; with the switch now on, it records a PUA removal.
        ThreatNotifier.recordRemovedEvent(app, report);
        assertEquals("Removed PUA: A", db.listEvents("1").get(0).title);
        report.score = 15;
        ThreatNotifier.recordStopIgnoreEvent(app, report);
        assertEquals("Stopped ignoring Virus: A", db.listEvents("1").get(0).title);
    }
}
