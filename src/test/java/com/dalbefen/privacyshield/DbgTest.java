package com.dalbefen.privacyshield;
import static org.robolectric.Shadows.shadowOf;
import android.app.ActivityManager;
import android.content.Context;
import org.junit.Test;
public class DbgTest extends AppHarness {
    @Test public void dbg() throws Exception {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        System.out.println("PROCS " + am.getRunningAppProcesses().size() + " " + am.getRunningAppProcesses().get(0).processName);
        try { System.out.println("MEM " + am.getProcessMemoryInfo(new int[]{123})); } catch (Throwable t) { System.out.println("MEMERR " + t); }
    }
}
