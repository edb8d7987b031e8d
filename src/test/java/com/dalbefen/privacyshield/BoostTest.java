/*
 * Checks the dashboard's boost card end to end. A shadow ActivityManager reports fixed memory per
 * process, and a cached process for an installed app is added. The test then reads the card's
 * memory and app counts before and after the boost, followed by the logged event, the rating
 * dialog and the boosted flag.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Debug;
import android.os.Looper;
import android.widget.TextView;

import com.dalbefen.security.WAApplication;
import com.dalbefen.security.database.SecurityDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.Arrays;

@Config(shadows = BoostTest.ShadowProcessMemory.class)
public class BoostTest extends AppHarness {
    /** The device's memory figures: each process uses 150 MB. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // dalvikPss is in kilobytes, so 150 * 1024 kB gives 150 MB for every pid asked
                // about, whichever process it is.
                infos[i].dalvikPss = 150 * 1024;
            }
            return infos;
        }
    }

    @Test
    public void boostCardShowsRunningAppsMemoryAndBoostKillsThem() throws Exception {
        installApp("com.example.game", "Game", "");
        store("com.example.game", "Game", 0, "", 1, 0);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(
                "com.example.game", 4242, new String[]{"com.example.game"});
        game.uid = 10050;
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Keeps the first process the shadow already lists and adds the game at pid 4242. Both get
        // 150 MB from the shadow, yet the card is expected to show 150 MB and 1 app, so only the
        // game is counted.
        shadowOf(am).setProcesses(Arrays.asList(am.getRunningAppProcesses().get(0), game));

        ScanResultActivity dashboard = Robolectric.buildActivity(ScanResultActivity.class).setup().get();
        waitFor(() -> dashboard.cards.contains(WAApplication.getInstance().boostCard));
        int boost = dashboard.cards.indexOf(WAApplication.getInstance().boostCard);
        TextView memory = card(dashboard, boost).findViewById(R.id.mem_n);
        TextView apps = card(dashboard, boost).findViewById(R.id.app_n);
        // Lets the card's delayed updates run before its texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("150 MB", memory.getText().toString());
        assertEquals("1", apps.getText().toString());

        card(dashboard, boost).findViewById(R.id.btn_master).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getBackgroundPackage holds the last package passed to killBackgroundProcesses, so this
        // waits until the boost has asked to kill the game.
        waitFor(() -> "com.example.game".equals(shadowOf(am).getBackgroundPackage()));
        assertEquals("0 MB", memory.getText().toString());
        assertEquals("0", apps.getText().toString());
        assertFalse(dashboard.cards.contains(WAApplication.getInstance().boostCard));
        assertEquals("Phone boost", SecurityDatabase.getInstance(app).listEvents("1").get(0).title);

        android.support.v7.app.AlertDialog rating = dialog();
        assertEquals("Yes", rating.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", rating.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Never", rating.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // freshProcess clears this flag, so it was set during this test.
        assertTrue(WAApplication.boosted);
    }
}
