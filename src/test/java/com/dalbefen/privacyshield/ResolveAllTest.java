/*
 * Exercises the dashboard's "Resolve all" button over three kinds of threat: an installed malware
 * app, an infected file, and a riskware app that counts only because the heuristic switch is on.
 * Each press opens a confirmation dialog. Cancelling it, or pressing its negative button, must
 * leave the adapter's resolving flag cleared and the file untouched. The positive button deletes
 * the file, ignores the riskware and sends the user to the system uninstaller for the app.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dalbefen.security.WAApplication;
import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ResolveAllTest extends AppHarness {
    @Test
    public void resolveAllConfirmsCountsThenActsOnEachOrCancels() throws Exception {
        // The riskware report only counts as an issue while this switch is on, as the potential
        // issue count in the scan rules test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("heuristic_engine_switch", true).commit();
        installApp("com.example.bad", "Bad App", MALWARE);
        store("com.example.bad", "Bad App", 20, "Trojan", 1, 0);
        File infected = writeFile("infected.bin", MALWARE);
        store(infected.getPath(), "infected.bin", 20, "Trojan", 3, 0);
        installApp("com.example.risky", "Risky App", RISKWARE);
        store("com.example.risky", "Risky App", 10, "Riskware", 1, 0);

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        TextView resolveAll = card(dashboard, 0).findViewById(R.id.btn_master);
        assertEquals("Resolve all", resolveAll.getText().toString());

        resolveAll.performClick();
        // Cancelling the dialog and pressing its negative button are separate paths, so both are
        // checked to clear the resolving flag; idling the main looper first lets posted work
        // finish.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dashboard.adapter.resolving);

        resolveAll.performClick();
        AlertDialog confirm = dialog();
        // Each of the three counts comes from one stored report: the app to uninstall, the file to
        // delete and the riskware to ignore.
        assertEquals("You are about to uninstall 1 apps, delete 1 files, ignore 1 issues, do you really want to continue?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dashboard.adapter.resolving);
        assertTrue(infected.exists());

        resolveAll.performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(infected.exists());
        // The deleted file must leave the in-memory flagged map as well as the disk, and the
        // riskware report ends up with status 1, the value that ignored reports carry.
        assertFalse(WAApplication.getInstance().privacyHelper.flaggedItems.containsKey(infected.getPath()));
        assertEquals(1, SecurityDatabase.getInstance(app).getReport("com.example.risky").status);
        Intent uninstall = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
        assertEquals(3, dashboard.cards.size());
        assertFalse(dashboard.adapter.resolving);
    }
}
