/*
 * Builds a scan result from four installed apps (malware, adware, riskware and a clean one) plus
 * one recorded event, then reads every text view of each dashboard card. The summary card shows
 * the danger status, one count per category, the total scanned and two buttons. Threat cards
 * follow, sorted by score. The clean app gets no card but is counted as scanned, and the event
 * list forms the last card.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class ResultsTest extends AppHarness {
    @Test
    public void dashboardListsThreatCardsSortedWithTheirDetails() throws Exception {
        // With the heuristic engine on, the riskware report counts as a potential issue instead of
        // being left out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("heuristic_engine_switch", true).commit();
        installApp("com.example.ads", "Ads App", ADWARE);
        installApp("com.example.risky", "Risky App", RISKWARE);
        installApp("com.example.bad", "Bad App", MALWARE);
        installApp("com.example.clean", "Clean App", "");
        store("com.example.ads", "Ads App", 15, "Adware", 1, 0);
        store("com.example.risky", "Risky App", 10, "Riskware", 1, 0);
        store("com.example.bad", "Bad App", 20, "Trojan", 1, 0);
        store("com.example.clean", "Clean App", 0, "", 1, 0);
        // This event shows in the last card as "Phone boost", listed after the activation event.
        SecurityDatabase.getInstance(app).recordEvent(1005);
        Thread.sleep(5);

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        assertEquals("In danger", dashboard.statusTitle.getText().toString());
        assertEquals("Virus found", dashboard.statusSubtitle.getText().toString());
        assertEquals(Arrays.asList("In danger", "Virus found", "Virus", "1", "Adware", "1", "Potential issue", "1",
                "Total scanned", "4", "Deep scan", "Resolve all"), texts(card(dashboard, 0)));
        // Scores 20, 15 and 10 give the order malware, adware, riskware across cards 1 to 3.
        assertEquals(Arrays.asList("Bad App", "Virus",
                "- Hides harmful code in a normal-looking app\n- Opens a backdoor for remote access",
                "Package: com.example.bad", "Version: 2.1", "Installed: 0000-00-00 00:00:00", "Ignore", "Uninstall"),
                texts(card(dashboard, 1)));
        assertEquals(Arrays.asList("Ads App", "Adware", "- General malicious behavior"), texts(card(dashboard, 2)).subList(0, 3));
        assertEquals(Arrays.asList("Risky App", "Potential issue", "- Potentially unwanted app"),
                texts(card(dashboard, 3)).subList(0, 3));
        // a potential issue is ignored first
        assertEquals(Arrays.asList("Uninstall", "Ignore"), texts(card(dashboard, 3)).subList(6, 8));
        assertEquals(Arrays.asList("App activated", "Phone boost"),
                Arrays.asList(texts(card(dashboard, 4)).get(0), texts(card(dashboard, 4)).get(2)));
        // The summary, three threat cards and the event card make five; the score-0 app adds none.
        assertEquals(5, dashboard.cards.size());
    }
}
