/*
 * Ignores the virus card on the dashboard and checks the effect on the database, the event log,
 * the card list and the status header.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IgnoreTest extends AppHarness {
    @Test
    public void ignoreMarksReportRecordsEventAndUpdatesStatus() throws Exception {
        installApp("com.example.bad", "Bad App", MALWARE);
        store("com.example.bad", "Bad App", 20, "Trojan", 1, 0);
        installApp("com.example.ads", "Ads App", ADWARE);
        store("com.example.ads", "Ads App", 15, "Adware", 1, 0);
        SecurityDatabase db = SecurityDatabase.getInstance(app);

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        assertEquals("In danger", dashboard.statusTitle.getText().toString());
        // Card 1 holds the virus report; its secondary button is the ignore action.
        TextView ignore = card(dashboard, 1).findViewById(R.id.btn_slave);
        assertEquals("Ignore", ignore.getText().toString());
        ignore.performClick();
        // Runs the UI updates the click posted before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, db.getReport("com.example.bad").status);
        assertEquals("Ignored Virus: Bad App", db.listEvents("1").get(0).title);
        // With the virus ignored, the adware report moves up to card 1 and the header drops from
        // In danger to Need attention.
        assertEquals("Ads App", texts(card(dashboard, 1)).get(0));
        assertEquals("Need attention", dashboard.statusTitle.getText().toString());
        assertEquals("Adware found", dashboard.statusSubtitle.getText().toString());
    }
}
