/*
 * Covers the master button on each threat card of the dashboard. A file threat is removed at once:
 * the file is deleted, its report's package name is cleared, a removal event is logged and the
 * card list shrinks. The app threat then moves into the same card slot, and its button opens the
 * system uninstaller. A report stored with type 2 instead asks through two dialogs and ends on the
 * app details settings screen. The last test checks that the shell helper returns complete output
 * and the exit code.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.dalbefen.core.ShellExecutor;
import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class ResolveTest extends AppHarness {
    @Test
    public void removeDeletesFileThreatAndUninstallOpensUninstaller() throws Exception {
        File infected = writeFile("infected.bin", MALWARE);
        store(infected.getPath(), "infected.bin", 20, "Trojan", 3, 0);
        installApp("com.example.bad", "Bad App", MALWARE);
        store("com.example.bad", "Bad App", 20, "Trojan", 1, 0);
        SecurityDatabase db = SecurityDatabase.getInstance(app);

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        // Card 0 is the summary, so card 1 is the first threat; here the file comes before the app
        // even though both score 20.
        assertEquals("infected.bin", texts(card(dashboard, 1)).get(0));
        card(dashboard, 1).findViewById(R.id.btn_master).performClick();
        assertFalse(infected.exists());
        assertTrue(db.getReport(infected.getPath()).packageName.isEmpty());
        assertEquals("Removed Virus: infected.bin", db.listEvents("1").get(0).title);
        assertEquals(3, dashboard.cards.size());

        // With the file's card gone, the app threat now sits at index 1 and its button reads
        // "Uninstall".
        assertEquals("Uninstall", ((TextView) card(dashboard, 1).findViewById(R.id.btn_master)).getText().toString());
        card(dashboard, 1).findViewById(R.id.btn_master).performClick();
        Intent uninstall = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.bad", uninstall.getDataString());
    }

    @Test
    public void systemFileWithoutRootOffersUpgradeThenAppInfo() throws Exception {
        File binary = writeFile("sysbin", MALWARE);
        store(binary.getPath(), "sysbin", 20, "Trojan", 2, 0);

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        // Clicking a type 2 report neither deletes the file nor changes the button label; it opens
        // a dialog instead.
        card(dashboard, 1).findViewById(R.id.btn_master).performClick();
        assertEquals("Remove", ((TextView) card(dashboard, 1).findViewById(R.id.btn_master)).getText().toString());
        assertTrue(binary.exists());
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissing the first dialog with its negative button brings up a second one. Accepting
        // that one and then idling the looper starts the app details screen, with the file path
        // where a package name would go.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent appInfo = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appInfo.getAction());
        assertEquals("package:" + binary.getPath(), appInfo.getDataString());
    }

    /** The shell that root removal and the su probes run through. */
    @Test
    public void shellResultHoldsAllOutputAndTheExitCode() {
        ShellExecutor shell = new ShellExecutor();
        ShellExecutor.ExecResult numbers = shell.exec("seq 1 100000", false);
        assertEquals(0, numbers.exitCode);
        // The 100000 lines have 9*1 + 90*2 + 900*3 + 9000*4 + 90000*5 + 6 = 488895 digits, plus
        // one newline each, which gives 588895. So every line, including the final newline, is
        // kept.
        assertEquals(588895, numbers.output.length());
        // The false command exits with 1, and the result must pass that code through unchanged.
        assertEquals(1, shell.execCommands(new String[]{"false"}, false, null, Integer.MAX_VALUE).exitCode);
    }
}
