/*
 * Fills the database with ignored and active reports, opens the ignore list screen, and checks how
 * it lists, prunes and releases them, first one at a time and then all at once.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IgnoreListTest extends AppHarness {
    @Test
    public void listsIgnoredReportsAndStopsIgnoringOneThenAll() throws Exception {
        installApp("com.example.bad", "Bad App", MALWARE);
        store("com.example.bad", "Bad App", 20, "Trojan", 1, 1);
        installApp("com.example.ads", "Ads App", ADWARE);
        store("com.example.ads", "Ads App", 15, "Adware", 1, 1);
        store("/sdcard/x.bin", "x.bin", 20, "Trojan", 3, 1);
        store("com.example.gone", "Gone App", 20, "Trojan", 1, 1);
        // Status 1 marks a report ignored here. The first four are ignored, one of them a file
        // (type 3) and one an app that is not installed; the last report is active.
        store("com.example.active", "Active App", 20, "Trojan", 1, 0);
        SecurityDatabase db = SecurityDatabase.getInstance(app);

        IgnoreListActivity screen = Robolectric.buildActivity(IgnoreListActivity.class).setup().get();
        assertEquals("Ignore list", screen.getSupportActionBar().getTitle().toString());
        ListView list = screen.findViewById(R.id.ignore_list);
        shadowOf(list).populateItems();
        // Three rows: the report for the uninstalled app is deleted when the screen opens, with a
        // removal event logged, and the active report is not listed.
        assertEquals(3, list.getChildCount());
        assertEquals("Bad App", texts(list.getChildAt(0)).get(0));
        // getReport hands back a report with an empty package name when none is stored.
        assertTrue(db.getReport("com.example.gone").packageName.isEmpty());
        assertEquals("Removed Virus: Gone App", db.listEvents("1").get(0).title);

        list.getChildAt(0).findViewById(R.id.stop_ignore_one_button).performClick();
        assertEquals(0, db.getReport("com.example.bad").status);
        assertEquals("Stopped ignoring Virus: Bad App", db.listEvents("1").get(0).title);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());

        screen.findViewById(R.id.stop_ignore_all_btn).performClick();
        assertEquals(0, db.getReport("com.example.ads").status);
        assertEquals(0, db.getReport("/sdcard/x.bin").status);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_hint_text).getVisibility());
        assertTrue(db.listIgnoredReports().isEmpty());
    }
}
