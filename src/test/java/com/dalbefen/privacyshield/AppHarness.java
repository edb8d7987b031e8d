/*
 * Base class for every test. The @Before method resets the app's static singletons and flags; the
 * helpers then build fixtures and read results. installApp writes a package file through writeFile
 * and registers it with the shadow package manager, and store puts a report straight into
 * SecurityDatabase. waitFor, dialog and card drive the main looper, so work posted to it has run
 * before a test reads views with texts.
 */
package com.dalbefen.privacyshield;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.core.VdbPreferences;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.service.ScanAllService;
import com.garletor.sdk.SceManager;
import com.garletor.sdk.TaskQueue;
import com.garletor.sdk.VirusScanner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared set-up for the app's tests: a fresh process state per test (the app keeps its singletons
 * in static fields), installed test apps whose files carry the shipped test signatures, and a way
 * to read what a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Content strings for installed apps. The tests show MALWARE scanning as score 20 in category
     * Trojan, ADWARE as category Adware, and RISKWARE reported as a potentially unwanted app only
     * when the heuristic engine switch is on.
     */
    static final String MALWARE = "SCE_TEST_MARKER_MALWARE";
    static final String ADWARE = "SCE_TEST_MARKER_ADWARE";
    static final String RISKWARE = "SCE_TEST_MARKER_RISKWARE";

    protected Application app;

    @Before
    public void freshProcess() throws Exception {
        // Nulls each class's private static instance field and clears the static flags below, so
        // nothing a previous test left in them is seen by this one.
        for (Class<?> c : new Class<?>[]{SecurityDatabase.class, VirusScanner.class, TaskQueue.class, SceManager.class}) {
            setStatic(c, "instance", null);
        }
        setStatic(VdbPreferences.class, "lastScanVdbVersion", 0);
        WAApplication.packageNames.clear();
        WAApplication.boosted = false;
        ScanAllService.running = false;
        ScanResultActivity.resumed = false;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a static field through reflection whatever its access; getDeclaredField only finds
     * fields declared on c itself and throws NoSuchFieldException when the name is absent.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Writes a file holding the given text, e.g. one of the test signatures. */
    protected File writeFile(String name, String content) throws IOException {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The text is wrapped and written as US-ASCII, replacing any earlier file of the same
            // name: writeFile("a.apk", "X") stores "PK-test-archive X end".
            out.write(("PK-test-archive " + content + " end").getBytes(StandardCharsets.US_ASCII));
        }
        return f;
    }

    /** Installs a user app whose package file carries the given content. */
    protected PackageInfo installApp(String packageName, String label, String content) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // sourceDir points at the written file, so code that reads the package's file sees the
        // given content.
        info.applicationInfo.sourceDir = writeFile(packageName + ".apk", content).getAbsolutePath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    /** A stored scan report: name is the package or file path, type 1 app, 2 system, 3 file. */
    protected ScanSettings store(String name, String label, int score, String category, int type, int status) {
        ScanSettings r = new ScanSettings();
        r.packageName = name;
        r.appName = label;
        r.versionName = "2.1";
        r.sourceDir = name;
        r.score = score;
        r.category = category;
        // Only a score of exactly 20 gets the threat codes "22,7"; any other score stores none.
        r.setThreatCodes(score == 20 ? "22,7" : "");
        r.type = type;
        r.status = status;
        SecurityDatabase.getInstance(app).insertReport(r);
        return r;
    }

    /** The dialog shown last. */
    protected static android.support.v7.app.AlertDialog dialog() {
        // Runs pending main-thread work first so a dialog posted there has been shown; the cast
        // fails if the latest dialog is of another class.
        shadowOf(Looper.getMainLooper()).idle();
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper until the condition holds; background work goes on meanwhile. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds with a "timed out" failure. Each round idles the main looper
        // and sleeps 20 ms so other threads can make progress, and a final idle runs whatever they
        // posted meanwhile.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out the dashboard's card list and returns the view of the card at the position. */
    protected static View card(ScanResultActivity dashboard, int position) {
        RecyclerView rv = dashboard.findViewById(R.id.cards_container_rv);
        // An exact size of 1080 by 20000 pixels lets the list lay out the cards the tests reach. A
        // position with no bound holder gets null from findViewHolderForAdapterPosition, and
        // .itemView then throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts of the visible text views (buttons included) under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Both GONE and INVISIBLE views are skipped together with their whole subtree. Empty texts
        // are left out, and children are visited in index order after their parent.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
