/*
 * Static helpers for the security app. They read its preference switches and build its
 * notifications. They list running third-party apps for memory boosting, find storage roots and
 * system binaries to scan, install and download virus definition files, and open system screens
 * and dialogs. Several methods share mutable static state: boostMemory fills runningApps, which
 * totalBoostMemory and getVisibleProcesses then read, and addIfNotIgnored filters against
 * runningApps and ignoredPackages. Home launcher and input method package names are cached with
 * elapsed-realtime stamps. Definitions live in the files directory as ship.vdb and cur.vdb;
 * refreshVirusDefinitions sets them up from the bundled asset, and updateVirusDefinitions replaces
 * cur.vdb with a verified download.
 */
package com.dalbefen.security.notify;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.core.AppState;
import com.dalbefen.core.EditorCompat;
import com.dalbefen.core.NameValueEntry;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.core.VdbPreferences;
import com.dalbefen.privacyshield.PrivacyCardAdapter;
import com.dalbefen.privacyshield.PrivacyHelper;
import com.dalbefen.privacyshield.R;
import com.dalbefen.privacyshield.ScanLimits;
import com.dalbefen.privacyshield.ScanResultActivity;
import com.dalbefen.privacyshield.ThreatInfo;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.callback.ScanListener;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.receiver.ScheduledScanAlarmReceiver;
import com.dalbefen.security.service.ScanAllService;
import com.dalbefen.security.service.ScanInstallService;
import com.dalbefen.security.util.IoUtils;
import com.garletor.sdk.SCENative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ScanUtils {

    /**
     * isThirdPartyApp matches entries ending in a dot as prefixes and the rest only as whole
     * package names. For example, com.android.providers.media matches, but androidx.core does not
     * match android.
     */
    static public final String[] systemPackagePrefixes = new String[] {
            "com.android.providers.",
            "system",
            "com.android.phone",
            "android",
            "com.android.systemui"
    };

    /**
     * Package names that getRunningThirdPartyApps forces back to visible and not exported after
     * its own filtering, matched by exact equality with the app name.
     */
    static public final String[] ttsPackages = new String[] {
            "com.google.android.tts",
            "android.speech.tts.TtsEngines"
    };

    /**
     * Maps a package name to a threat level, and getThreatLevel reads it under a lock on this map,
     * which only helps if writers synchronize on it too. A missing key reads as level 0. In
     * updateAppFlags, levels 1 and 2 hide an app, while -1 keeps a running app visible.
     */
    static public final HashMap<String, Integer> threatLevels = new HashMap<String, Integer>();

    private static final String[] hexDigits = {"0", "1", "2", "3", "4", "5", "a1", "7", "8", "9", "a", "b", "c", "d",
            "e", "f"};

    /**
     * Each switch reads the default SharedPreferences, and the second argument is what comes back
     * when the key was never written. So ongoing notifications, heuristics, storage scans and
     * stealth scans start off, while superior protection, install scans and system scans start on.
     */
    public static boolean isOngoingNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ongoing_notification_switch", false);
    }

    public static boolean isHeuristicEngineEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("heuristic_engine_switch", false);
    }

    public static boolean isSuperiorProtectionEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("superior_protection_switch", true);
    }

    public static boolean isInstallationScanEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("installation_scan_switch", true);
    }

    public static boolean isSystemScanEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("system_scan_switch", true);
    }

    public static boolean isStorageScanEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("storage_scan_switch", false);
    }

    public static boolean isStealthScanEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("stealth_scan_switch", false);
    }

    /**
     * The preference stores the displayed label rather than a code, so it is compared against the
     * current resource strings. An unset key defaults to the off label, and stored text equal to
     * none of the four labels also yields SCHEDULE_NONE.
     */
    public static int getScheduledScanType(Context context) {
        String str = "";
        str = PreferenceManager.getDefaultSharedPreferences(context).getString("scheduled_scan_list", context.getString(R.string.pref_description_off));
        if (str.equals(context.getString(R.string.pref_description_off))) {
            return ScheduledScanAlarmReceiver.SCHEDULE_NONE;
        } else if (str.equals(context.getString(R.string.pref_description_once_a_day))) {
            return ScheduledScanAlarmReceiver.SCHEDULE_DAILY;
        } else if (str.equals(context.getString(R.string.pref_description_once_a_week))) {
            return ScheduledScanAlarmReceiver.SCHEDULE_WEEKLY;
        } else if (str.equals(context.getString(R.string.pref_description_once_a_month))) {
            return ScheduledScanAlarmReceiver.SCHEDULE_MONTHLY;
        }

        return ScheduledScanAlarmReceiver.SCHEDULE_NONE;
    }

    /**
     * Returns an empty string when the package manager cannot find this app's own package.
     */
    public static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Reads /proc/version and joins its lines with no separator. A file that cannot be opened
     * gives an empty string, and a read error keeps the lines read before it.
     */
    private static String readKernelVersion() {
        String str = "";
        InputStream localInputStream;
        try {
            localInputStream = new FileInputStream("/proc/version");

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return str;
        }
        BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(
                localInputStream));
        str = "";
        try {
            String line = null;
            while ((line = localBufferedReader.readLine()) != null)
                str += line;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                localBufferedReader.close();
                localInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return str;
    }

    /**
     * Every operand after the leading string is appended as text, not added, because the chain is
     * evaluated left to right starting from a String. So the seed is 35 followed by thirteen
     * single digits: one per field length mod 10, plus a literal 1. For example, a BOARD of length
     * 12 adds the digit 2.
     */
    private static String computeDeviceId() {
        String androidId = "35" + Build.BOARD.length()
        % 10 + Build.BRAND.length()
        % 10 + 1
        + Build.DEVICE.length()
        % 10 + Build.DISPLAY.length()
        % 10 + Build.HOST.length()
        % 10 + Build.ID.length()
        % 10 + Build.MANUFACTURER.length()
        % 10 + Build.MODEL.length()
        % 10 + Build.PRODUCT.length()
        % 10 + Build.TAGS.length()
        % 10 + Build.TYPE.length()
        % 10 + Build.USER.length() % 10;
        String result = androidId;
        try
        {
         // Build.SERIAL is read by reflection. Any failure falls to the catch, including a missing
         // field or a null value whose toString throws, and the catch hashes the fixed word serial
         // instead. Both branches build the UUID from two int hashes.
         String serial = Build.class.getField("SERIAL").get(null).toString();

         result = new UUID(androidId.hashCode(), serial.hashCode()).toString();
        }
        catch (Exception e)
        {
         result = new UUID(androidId.hashCode(), "serial".hashCode()).toString();
        }

        return result;
       }

    /**
     * Tests the FLAG_SYSTEM bit of the package's ApplicationInfo. A package the manager cannot
     * find counts as not a system app, so every path overwrites the initial true.
     */
    private static boolean isSystemApp(Context context, String pkgName) {
        boolean isSystem = true;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                isSystem = true;
            } else {
                isSystem = false;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            isSystem = false;
        }

        return isSystem;
    }

    /**
     * Asks ActivityManager for the memory info of all pids in one call and sums their total PSS,
     * which the platform reports in kilobytes. A null list gives 0. For example, processes of 2048
     * and 1000 KB return 3048.
     */
    private static int sumProcessPss(ActivityManager am, List<Integer> pids) {
        int result = 0;
        if (pids != null) {
            int size = pids.size();
            int pidLst[] = new int[size];
            for (int i = 0; i < size; i++)
                pidLst[i] = pids.get(i);
            Debug.MemoryInfo memoryInfos[] = am.getProcessMemoryInfo(pidLst);

            int memorySizes[] = new int[memoryInfos.length];
            for (int i = 0; i < memoryInfos.length; i++)
                memorySizes[i] = memoryInfos[i].getTotalPss();

            for (int i = 0; i < memorySizes.length; i++)
                result += memorySizes[i];
        }

        return result;
    }

    /**
     * Holds the last result of boostMemory. totalBoostMemory and getVisibleProcesses read it, and
     * addIfNotIgnored rejects apps already in it. It is a plain list shared by static methods,
     * with no locking.
     */
    public static List<AppState> runningApps = new ArrayList<>();
    /**
     * Package names that addIfNotIgnored never adds; boostMemory empties this set before each
     * listing.
     */
    public static Set<String> ignoredPackages = new HashSet<>();
    /**
     * Elapsed-realtime stamp of the last home launcher lookup, starting at zero.
     */
    private static long appListCacheTime = 0;
    /**
     * Cached default home package. It stays null until a lookup resolves one, and it keeps its old
     * value when a later lookup finds neither a default nor exactly one candidate.
     */
    private static String homeLauncherPackage = null;
    /**
     * Every package whose activity handles the home intent. It is filled once on first use and
     * never refreshed after it becomes non-empty.
     */
    private static ArrayList<String> homeLauncherPackages = new ArrayList<>();

    /**
     * Refreshes at most once every five minutes of elapsed realtime. Because the stamp starts at
     * zero, a call made within five minutes of boot skips the lookup and returns the cached value,
     * which is null at first. A resolver that throws SecurityException is treated like one that
     * found nothing.
     */
    private static String getHomeLauncherPackage(Context context) {
        if (appListCacheTime + 5 * 60 * 1000 < SystemClock.elapsedRealtime()) {
            Intent filter = new Intent(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            PackageManager pm = context.getPackageManager();
            ResolveInfo ri = null;
            try {
                // MATCH_DEFAULT_ONLY with CATEGORY_DEFAULT asks for the launcher chosen as
                // default. When that yields nothing, the fallback below uses a candidate only if
                // exactly one package handles the home intent.
                ri = pm.resolveActivity(filter, PackageManager.MATCH_DEFAULT_ONLY);
            } catch (SecurityException e) {
                // ignore this exception
            }
            if (ri != null && ri.activityInfo != null) {
                homeLauncherPackage = ri.activityInfo.packageName;
            } else {
                ArrayList<String> homePkgs = getHomeLauncherPackages(context);
                if (homePkgs.size() == 1)
                {
                    homeLauncherPackage = homePkgs.get(0);
                }
            }

            appListCacheTime = SystemClock.elapsedRealtime();
        }

        return homeLauncherPackage;
    }

    /**
     * Synchronized so that concurrent first calls do not both fill the shared list. An empty or
     * null query result leaves the list empty, so the query runs again on the next call.
     */
    private static synchronized ArrayList<String> getHomeLauncherPackages(Context context) {
        if (homeLauncherPackages.isEmpty()) {
            Intent filter = new Intent(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> homeLaunchers = pm.queryIntentActivities(filter, 0);
            for (int i = 0; homeLaunchers != null && i < homeLaunchers.size(); i++) {
                ResolveInfo resinfo = homeLaunchers.get(i);
                String pkgName = resinfo.activityInfo.packageName;
                homeLauncherPackages.add(pkgName);
            }
            Collections.sort(homeLauncherPackages);
        }
        return homeLauncherPackages;
    }

    /**
     * Package of the current input method as last found by findInputMethodPackage. It is an empty
     * string after a failed lookup and null until the first refresh.
     */
    public static String cachedInputMethodPackage = null;
    /**
     * Elapsed-realtime stamp of the last input method lookup. The cached package is reused for 30
     * seconds after it.
     */
    public static long inputMethodCacheTime = 0;

    /**
     * Compares the id in the DEFAULT_INPUT_METHOD secure setting with each enabled input method
     * and returns the owning package of the match. No match, or any exception such as a missing
     * service, yields an empty string.
     */
    private static String findInputMethodPackage(Context context) {
        try {
            String curProvider = Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.DEFAULT_INPUT_METHOD);
            InputMethodManager manager = (InputMethodManager) context
                    .getSystemService("input_method");

            List<InputMethodInfo> infos = manager.getEnabledInputMethodList();
            int n = infos.size();
            for (int i = 0; i < n; ++i) {
                InputMethodInfo info = infos.get(i);
                if (info.getId().equals(curProvider)) {
                    return info.getPackageName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Works like getHomeLauncherPackage but with a 30-second window. Within 30 seconds of boot the
     * zero stamp keeps the refresh from running, and null is returned.
     */
    private static String getInputMethodPackage(Context context) {
        if (inputMethodCacheTime + 30 * 1000 < SystemClock.elapsedRealtime()) {
            cachedInputMethodPackage = findInputMethodPackage(context);
            inputMethodCacheTime = SystemClock.elapsedRealtime();
        }
        return cachedInputMethodPackage;
    }

    /**
     * Converts through a double and truncates toward zero. For example, 37 gives 98.6 and returns
     * 98, and -40 returns -40.
     */
    public static int toFahrenheit(int c) {
        double f = c * 1.8 + 32;
        return (int) f;
       
    }

    /**
     * Adds 0.5 before the int cast so positive results round to nearest. For example, density 1.5
     * and 11 dp give 16.5 + 0.5 = 17 px.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5F);
    }

    /**
     * Handles package broadcasts whose data is a package: URI. A removal deletes the stored
     * report, and an install or update starts ScanInstallService. Both run on new threads rather
     * than on the receiver's thread.
     */
    public static BroadcastReceiver packageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Drops broadcasts that lack a context, an action or data, and any whose data is not a
            // package: URI. For package:com.example.app, the name below becomes com.example.app.
            if (context == null || intent == null || intent.getDataString() == null
                    || intent.getAction() == null || !intent.getDataString().startsWith("package:")) {
                return;
            }

            String action = intent.getAction();
            final String packageName = intent.getDataString().substring("package:".length());

            // Changes to this app's own package are ignored, so it never scans itself or deletes
            // its own report.
            if (context.getPackageName().equals(packageName)) {
                return;
            }

            // The database delete runs on a plain background thread. The empty-name guard skips
            // the empty name left by a bare package: URI.
            if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                new Thread(new Runnable() {
                    public void run() {
                        if (!ScanUtils.isEmpty(packageName)) {
                            SecurityDatabase.getInstance(context).deleteReport(packageName);
                        }
                    }
                }).start();
            }

            // Added, replaced and install actions all start an install scan, but only while the
            // installation scan switch is on. The name travels in EXTRA_PACKAGENAME to
            // ScanInstallService.
            if ((action.equals(Intent.ACTION_PACKAGE_ADDED)
                    || action.equals(Intent.ACTION_PACKAGE_REPLACED)
                    || action.equals(Intent.ACTION_PACKAGE_INSTALL))
                    && ScanUtils.isInstallationScanEnabled(context)) {
                new Thread(new Runnable() {
                    public void run() {
                        Intent serviceIntent = new Intent(context, ScanInstallService.class);
                        serviceIntent.putExtra("EXTRA_PACKAGENAME", packageName);
                        context.startService(serviceIntent);
                    }
                }).start();
            }
        }
    };

    public static boolean isEmpty(String s) {
        return (s == null || s.length() == 0);
    }

    /**
     * Reads under the threatLevels lock and treats a missing package as level 0.
     */
    private static int getThreatLevel(String name) {
        int threatLevel = 0;
        synchronized (ScanUtils.threatLevels) {
            if (ScanUtils.threatLevels.containsKey(name)) {
                threatLevel = ScanUtils.threatLevels.get(name);
            }
        }

        return threatLevel;
    }

    /**
     * Returns false without the ACCESS_NETWORK_STATE permission or when there is no active
     * network. A network that is still connecting counts if its type is Wi-Fi.
     */
    public static boolean isWifiConnected(Context context) {
        boolean connected = false;
        if (PermissionUtils.hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                connected = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            }
        }
        return connected;
    }

    /**
     * Rebuilds runningApps from a fresh scan. Both shared collections are cleared first so that
     * addIfNotIgnored does not reject apps left over from the previous boost. With a callback, the
     * caller is told on begin and end; without one, the totals are broadcast instead.
     */
    public static void boostMemory(Context context, ScanListener callback) {
        runningApps.clear();

        if (callback != null) {
            callback.onBoostBegin();
        }

        ScanUtils.runningApps.clear();
        ScanUtils.ignoredPackages.clear();
        List<AppState> list = getRunningThirdPartyApps(context);
        ScanUtils.runningApps.addAll(list);

        if (callback != null) {
            callback.onBoostEnd();
        } else {
            // The broadcast carries the visible memory in whole megabytes from totalBoostMemory
            // and the count of visible apps, both computed from the list just stored.
            Intent bcIntent = new Intent();
            bcIntent.setAction("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_END");
            bcIntent.putExtra("EXTRA_BOOST_MEM", ScanUtils.totalBoostMemory());
            bcIntent.putExtra("EXTRA_BOOST_APP", ScanUtils.getVisibleProcesses().size());
            context.sendBroadcast(bcIntent);
        }
    }

    /**
     * Takes back one count for a removed report. The Adware category wins over the score.
     * Otherwise a score above 10 counts as a virus and exactly 10 as a PUA, and lower scores
     * change nothing. For example, a null category with score 15 decrements virusCount. Each
     * counter is clamped so it never drops below zero.
     */
    public static void decrementThreatCounts(ScanSettings info, PrivacyHelper pHelper) {
        if (info.category != null && info.category.equals("Adware")) {
            pHelper.adwareCount -= 1;
            if (pHelper.adwareCount < 0) {
                pHelper.adwareCount = 0;
            }
        } else if (info.score > 10) {
            pHelper.virusCount -= 1;
            if (pHelper.virusCount < 0) {
                pHelper.virusCount = 0;
            }
        } else if (info.score == 10) {
            pHelper.puaCount -= 1;
            if (pHelper.puaCount < 0) {
                pHelper.puaCount = 0;
            }
        }
    }

    /**
     * Adds only visible, not exported apps that are not yet in dst, not in the shared runningApps
     * list and not named in ignoredPackages. The dst check stops a package with several processes
     * from being added once per process, because the same AppState object comes back from the
     * caller's map.
     */
    private static void addIfNotIgnored(AppState newApp, List<AppState> dst) {
        if (newApp.visible &&
                !dst.contains(newApp) &&
                !newApp.exported &&
                !runningApps.contains(newApp) &&
                !ignoredPackages.contains(newApp.name)) {
            dst.add(newApp);
        }
    }

    /**
     * Calls killBackgroundProcesses on API 8 and up, then calls restartPackage on every API level.
     * A SecurityException or any other failure is only logged.
     */
    public static void killBackgroundApp(ActivityManager am, String packageName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                am.killBackgroundProcesses(packageName);
            }
            am.restartPackage(packageName);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a plain notification with the launcher icon as its large icon. A non-empty detail
     * becomes the ticker text. Any exception while building or posting is logged and dropped.
     */
    public static void showNotification(Context context, int ID, String contentTitle, String text,
                                        String detail) {
        try {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(
                            context)
                            .setSmallIcon(R.drawable.ic_noti_ticker)
                            .setContentTitle(contentTitle)
                            .setContentText(text);

            Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);
            mBuilder.setLargeIcon(bm);


            NotificationCompat.Builder bigStyle = mBuilder;

            if (!ScanUtils.isEmpty(detail)) {
                bigStyle.setTicker(detail);
            }

            Intent clickIntent = new Intent(context,
                    ScanResultActivity.class);

            // Text equal to the definitions-updated string gives the click intent the scan-now
            // action, and every other text gets the plain clicked action, so ScanResultActivity
            // receives different actions.
            if (text.equals(context.getString(R.string.notification_vdb_updated_text))) {
                clickIntent.setAction("com.dalbefen.privacyshield.intent.action.NOTIFICATION_CLILCKED_SCAN_NOW");
            } else {
                clickIntent.setAction("com.dalbefen.privacyshield.intent.action.NOTIFICATION_CLILCKED");
            }

            // With request code 0 and FLAG_UPDATE_CURRENT, notifications that use the same action
            // share one PendingIntent, whose extras are replaced by the latest one.
            bigStyle.setContentIntent(PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(ID, bigStyle.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one status in priority order: viruses, then adware, then heuristic findings, else
     * safe. Heuristic reports count only while the heuristic engine switch is on. Nothing is
     * posted unless the ongoing notification switch is on, and a null database is shown as safe.
     */
    public static void showScanStatusNotification(Context context, SecurityDatabase db) {
        if (db == null) {
            if (isOngoingNotificationEnabled(context)) {
                showAlertNotification(context, context.getResources().getString(R.string.safe),
                        context.getResources().getString(R.string.everything_is_ok));
            }
        } else {
            int virusCount = db.listVirusReports().size();
            int adwareCount = db.listAdwareReports().size();
            int heuristicCount = 0;
            if (isHeuristicEngineEnabled(context)) {
                heuristicCount = db.listPuaReports().size();
            }

            if (virusCount > 0) {
                if (isOngoingNotificationEnabled(context)) {
                    showAlertNotification(context, context.getResources().getString(R.string.in_danger),
                            context.getResources().getString(R.string.virus_found));
                }
            } else if (adwareCount > 0) {
                if (isOngoingNotificationEnabled(context)) {
                    showAlertNotification(context, context.getResources().getString(R.string.need_attention),
                            context.getResources().getString(R.string.adware_found));
                }
            } else if (heuristicCount > 0) {
                if (isOngoingNotificationEnabled(context)) {
                    showAlertNotification(context, context.getResources().getString(R.string.need_attention),
                            context.getResources().getString(R.string.potential_issues_found));
                }
            } else if (isOngoingNotificationEnabled(context)) {
                showAlertNotification(context, context.getResources().getString(R.string.safe),
                        context.getResources().getString(R.string.everything_is_ok));
            }
        }
    }

    /**
     * Derives running and visible from the threat level. The home launcher and input method count
     * as running, and at level 0 they are raised to level 1. An app is hidden at level 1 or 2, or
     * when it is running at any level but -1. For example, the input method at level 0 becomes
     * level 1 and hidden, while a running app at level -1 stays visible.
     */
    private static void updateAppFlags(Context context, AppState app) {
        String appName = app.name;
        int threatLevel = getThreatLevel(appName);

        if (threatLevel == 0 && (appName.equals(ScanUtils.getHomeLauncherPackage(context)) || appName.equals(ScanUtils.getInputMethodPackage(context)))) {
            threatLevel = 1;
        }

        boolean tmpRunning = false;
        if (appName.equals(ScanUtils.getInputMethodPackage(context)) || appName.equals(ScanUtils.getHomeLauncherPackage(context))) {
            tmpRunning = true;
        }

        app.running = tmpRunning;
        app.visible = (threatLevel == 1 || threatLevel == 2 || (threatLevel != -1 && app.running)) ? false : true;
    }

    /**
     * Returns true only for a uid at or above FIRST_APPLICATION_UID, a name not matched by
     * systemPackagePrefixes, and a package other than this app's own. Lower uids always count as
     * not third-party.
     */
    private static boolean isThirdPartyApp(Context context, String packageName, int uid) {
        boolean knownSystemPrefix = false;
        boolean isThirdPartyUid = uid >= android.os.Process.FIRST_APPLICATION_UID;
        if (isThirdPartyUid) {
            for (String knownPrefix : systemPackagePrefixes) {
                if (packageName.equals(knownPrefix)
                        || (knownPrefix.endsWith(".") && packageName.startsWith(knownPrefix))) {
                    knownSystemPrefix = true;
                    break;
                }
            }
            return !knownSystemPrefix && !context.getPackageName().equals(packageName);
        }
        return false;
    }

    /**
     * Returns the package name that stands for the given process.
     */
    private static String getProcessPackageName(RunningAppProcessInfo pkg) {
        // Use the process name
        String packageName = pkg.processName;

        // If any of the packages inside this process match the process name then
        // go ahead and that's the name we'll use.
        if (pkg.pkgList != null) {
            // Walks pkgList and returns the process name as soon as an entry equals it; otherwise
            // the last entry wins. For example, process com.example:remote with pkgList
            // [com.example] gives com.example. A null or empty pkgList keeps the process name.
            String matchingPackage = null;
            for (String iPackage : pkg.pkgList) {
                matchingPackage = iPackage;
                if (matchingPackage.equals(packageName)) {
                    return packageName;
                }
            }
            if (matchingPackage != null) {
                packageName = matchingPackage;
            }
        }

        return packageName;
    }

    /**
     * Sums the PSS of the visible apps in runningApps and divides by 1024 with integer division,
     * turning kilobytes into whole megabytes. For example, 3048 KB gives 2.
     */
    public static int totalBoostMemory() {
        int totalMem = 0;
        for (AppState app : runningApps) {
            if (app.visible) {
                totalMem += app.count;
            }
        }
        return totalMem / 1024;
    }

    /**
     * Returns a new list each time, so callers can change it without touching runningApps.
     */
    public static ArrayList<AppState> getVisibleProcesses() {
        ArrayList<AppState> visibleResults = new ArrayList<AppState>();
        for (AppState app : runningApps) {
            if (app.visible) {
                visibleResults.add(app);
            }
        }
        return visibleResults;
    }

    /**
     * Builds the boost list in two passes, first over running processes and then over started
     * services. A map keyed by package lets several processes or services of one package share one
     * AppState. Only apps that pass addIfNotIgnored reach the returned list. A null or empty
     * process list returns an empty list before any services are read.
     */
    public static List<AppState> getRunningThirdPartyApps(Context context) {
        Map<String, AppState> apps = new HashMap<String, AppState>();
        List<AppState> tmpResult = new ArrayList<AppState>();
        List<AppState> result = new ArrayList<AppState>();

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null || appProcesses.size() == 0) {
            return result;
        }

        // Asks for at most 100 running services.
        List<RunningServiceInfo> appServices = am.getRunningServices(100);
        String selfPkgName = context.getPackageName();

        appProcesses.size();
        appServices.size();

        // Both values are read once here for the exported flag. updateAppFlags reads them again
        // through the same caches.
        String homePackageName = ScanUtils.getHomeLauncherPackage(context);
        String inputMethodPackage = ScanUtils.getInputMethodPackage(context);

        for (RunningAppProcessInfo pkg : appProcesses) {
            String packageName = ScanUtils.getProcessPackageName(pkg);
            if (selfPkgName.equals(packageName)) {
                continue;
            }

            try {
                // Skips packages in the stopped state and packages the manager cannot find.
                if ((context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    continue;
                }
            } catch (NameNotFoundException e) {
                continue;
            }

            AppState app = apps.get(packageName);
            if (app == null) {
                // A package seen for the first time must be third-party by uid and name, and must
                // not carry the system flag.
                if (!isThirdPartyApp(context, packageName, pkg.uid)) {
                    continue;
                }
                if (ScanUtils.isSystemApp(context, packageName)) {
                    continue;
                }

                app = new AppState();
                app.name = packageName;
                // Enabled covers importance from foreground through visible; in these platform
                // constants, a lower number means more important.
                app.enabled = pkg.importance >= RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        pkg.importance <= RunningAppProcessInfo.IMPORTANCE_VISIBLE;
                // isSystemApp was just ruled out above, so exported ends up true only for the home
                // launcher or input method package.
                app.exported = isSystemApp(context, packageName);
                if (packageName.equals(homePackageName) || packageName.equals(inputMethodPackage)) {
                    app.exported = true;
                }

                // updateAppFlags runs after name is set, because it reads the name to look up the
                // threat level and compare it with the cached packages.
                updateAppFlags(context, app);

                if (selfPkgName.equals(packageName)) {
                    app.visible = false;
                    app.hidden = true;
                    app.running = true;
                }
            }

            // Each further process of the same package adds its pid, and the PSS is summed again
            // over all of its pids.
            if (!app.pids.contains(pkg.pid)) {
                app.pids.add(pkg.pid);
            }
            app.count = sumProcessPss(am, app.pids);

            ScanUtils.addIfNotIgnored(app, result);

            for (String pkgName : ScanUtils.ttsPackages) {
                if (pkgName.equals(app.name)) {
                    app.exported = false;
                    app.visible = true;
                    break;
                }
            }

            apps.put(packageName, app);
            if (!tmpResult.contains(app)) {
                tmpResult.add(app);
            }
        }

        // A service counts only when it is started and not restarting. A package already seen in
        // the process pass is reused as it is, so its pids, components and PSS are not updated
        // here.
        for (RunningServiceInfo serviceInfo : appServices) {
            if (!serviceInfo.started || serviceInfo.restarting > 0) {
                continue;
            }

            String packageName = serviceInfo.service.getPackageName();
            if (selfPkgName.equals(packageName)) {
                continue;
            }

            AppState app = apps.get(packageName);
            if (app == null) {
                // A package first seen here is checked against uid and name only, not against the
                // system flag as in the process pass.
                if (!isThirdPartyApp(context, packageName, serviceInfo.uid)) {
                    continue;
                }

                app = new AppState();
                app.name = packageName;
                app.enabled = serviceInfo.foreground;
                app.exported = isSystemApp(context, packageName);
                updateAppFlags(context, app);

                if (selfPkgName.equals(packageName)) {
                    app.visible = false;
                    app.hidden = true;
                    app.running = true;
                }

                app.components.add(serviceInfo.service);
                if (!app.pids.contains(serviceInfo.pid)) {
                    app.pids.add(serviceInfo.pid);
                }
                app.count = sumProcessPss(am, app.pids);
            }

            ScanUtils.addIfNotIgnored(app, result);
            apps.put(packageName, app);
            if (!tmpResult.contains(app)) {
                tmpResult.add(app);
            }
        }

        return result;
    }

    /**
     * Returns true when item contains any list entry as a substring, not only when it equals one.
     * For example, with /storage/sdcard already listed, /storage/sdcard1 counts as present.
     */
    private static boolean containsAnyOf(List<String> list, String item) {
        boolean bContain = false;
        for (String str : list) {
            if (item.contains(str)) {
                bContain = true;
                break;
            }
        }
        return bContain;
    }

    /**
     * Parses one /proc/mounts line. Lines that mention asec or do not match the pattern give null.
     * Otherwise the line is split on whitespace, and the second field, the mount point, is
     * returned when the third field equals keyword and the mount point names none of the excluded
     * words. For example, fields /dev/block/vold/179:1, /storage/sdcard1, vfat, rw return
     * /storage/sdcard1.
     */
    private static String parseMountPoint(String line, String keyword, String regular) {
        String result = null;
        if (!line.toLowerCase(Locale.US).contains("asec") && line.matches(regular)) {
            String[] parts = line.split("\\s+");
            if (parts.length >= 4) {
                String device = parts[1];
                if (keyword.equals(parts[2].toLowerCase(Locale.US)) &&
                        !device.toLowerCase(Locale.US).contains("secure") &&
                        !device.toLowerCase(Locale.US).contains("backup") &&
                        !device.toLowerCase(Locale.US).contains("firmware") &&
                        !device.toLowerCase(Locale.US).contains("shell") &&
                        !device.toLowerCase(Locale.US).contains("android") &&
                        !device.toLowerCase(Locale.US).contains("legacy")) {
                    result = device;
                }
            }
        }

        return result;
    }

    /**
     * Returns every mounted vfat or fuse mount point found in /proc/mounts, plus the primary
     * external storage path. When primary storage is not mounted, the result is an empty array. A
     * read failure still returns the primary path.
     */
    public static String[] getExternalStorageRoots() {
        String[] result = {};

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return result;
        }

        ArrayList<String> mounts = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(new File("/proc/mounts")));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // vfat mounts
                String vfatDevice = parseMountPoint(line, "vfat", "(?i).*dev/block.*(vfat).*rw.*");
                // Each line is tried as a vfat mount and then as a fuse mount, and containsAnyOf
                // keeps near-duplicate paths out.
                if (vfatDevice != null && !containsAnyOf(mounts, vfatDevice)) {
                    mounts.add(vfatDevice);
                }

                // fuse mounts
                String fuseDevice = parseMountPoint(line, "fuse", "(?i).*dev.*(fuse).*rw.*");
                if (fuseDevice != null && !containsAnyOf(mounts, fuseDevice)) {
                    mounts.add(fuseDevice);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String mountsFileString = Environment.getExternalStorageDirectory().getPath();
        boolean mountsFileExists = false;
        // This comparison is exact, unlike containsAnyOf, so the primary path is added unless it
        // is already listed verbatim.
        for (String mountPoint : mounts) {
            if (mountPoint.equals(mountsFileString)) {
                mountsFileExists = true;
                break;
            }
        }

        if (!mountsFileExists) {
            mounts.add(mountsFileString);
        }

        // Passing the empty result array makes toArray allocate a String array of the right size.
        return mounts.toArray(result);
    }

    /**
     * Lists only plain files directly inside the four system folders, without descending into
     * subfolders. A folder that cannot be listed is skipped, because listFiles returns null for
     * it.
     */
    public static List<File> listSystemBinaryFiles() {
        List<File> srcDirLst = new ArrayList<File>();
        srcDirLst.add(new File("/system/bin/"));
        srcDirLst.add(new File("/system/xbin/"));
        srcDirLst.add(new File("/system/etc/"));
        srcDirLst.add(new File("/system/priv-app/"));

        List<File> workList = new ArrayList<File>();

        for (File dir : srcDirLst) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        workList.add(f);
                    }
                }
            }
        }

        return workList;
    }

    /**
     * Keeps two definition files in the files directory: ship.vdb, copied from the bundled asset
     * on every call, and cur.vdb, the file whose path is stored for scans. ship.vdb is copied
     * first so that its version can be read below.
     */
    public static void refreshVirusDefinitions(Context context) {
        copyAssetToFiles(context.getApplicationContext(), "ship.vdb",
                "ship.vdb");

        File vdbFile = new File(context.getFilesDir() + "/cur.vdb");
        SecurityDatabase db = SecurityDatabase.getInstance(context);

        // With no current file, the bundled one becomes current. When the bundled version is
        // newer, it replaces the current one. Either replacement also deletes unhandled reports,
        // while an equal or older bundled version only records the current version.
        if (!vdbFile.exists()) {
            copyAssetToFiles(context.getApplicationContext(), "ship.vdb",
                    "cur.vdb");
            final int version = SCENative.sceGetDefVersion(context.getFilesDir() + "/cur.vdb");
            VdbPreferences.setLastScanVdbVersion(context, version);

            db.deleteUnhandledReports();
        } else {
            final int curVersion = SCENative.sceGetDefVersion(context.getFilesDir() + "/cur.vdb");
            final int shipVersion = SCENative.sceGetDefVersion(context.getFilesDir() + "/ship.vdb");
            if (shipVersion > curVersion) {
                copyAssetToFiles(context.getApplicationContext(), "ship.vdb",
                        "cur.vdb");
                VdbPreferences.setLastScanVdbVersion(context, shipVersion);

                db.deleteUnhandledReports();
            } else {
                VdbPreferences.setLastScanVdbVersion(context, curVersion);
            }
        }

        // Both paths are stored after every branch, so VdbPreferences always holds the cache
        // directory and the cur.vdb path.
        VdbPreferences.setCachePath(context, context.getCacheDir().getAbsolutePath());
        VdbPreferences.setCurrentVdbPath(context, context.getFilesDir() + "/cur.vdb");
    }

    /**
     * Trims the name and opens the system uninstall screen for its package: URI. startActivity
     * throws ActivityNotFoundException if nothing handles the intent.
     */
    public static void openPackageUninstall(Context context, String packageName) {
        Uri packageUri = Uri.parse("package:" + packageName.trim());
        Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
        context.startActivity(intent);
    }

    // Copies an asset of the apk into the app's files directory
    private static boolean copyAssetToFiles(Context context, String assetFileName,
                                            String outputFileName)
    {
        // Overwrites any existing file of the same name. Returns true after a full copy and false
        // on any failure, and closes both streams either way. A failure midway can leave a partial
        // file.
        InputStream in = null;
        FileOutputStream out = null;
        try
        {
            AssetManager assManager = context.getAssets();
            File outFile = new File(context.getFilesDir(), outputFileName);
            in = assManager.open(assetFileName);
            out = new FileOutputStream(outFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return false;
    }

    /**
     * Removes a detected file and its report; an empty path does nothing. While ScanAllService
     * runs, the path is also removed from the application's item list. The old report is fetched
     * before deleteReport so that ThreatNotifier can record the removal with its details.
     */
    public static void deleteFile(Context context, String filePath) {
        if (!ScanUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }

            if (ScanAllService.running) {
                WAApplication.getInstance().removeItem(filePath);
            }

            final SecurityDatabase db = SecurityDatabase.getInstance(context);

            ScanSettings oldInfo = db.getReport(filePath);
            ThreatNotifier.recordRemovedEvent(context, oldInfo);
            db.deleteReport(filePath);
        }
    }

    /**
     * Counts only ThreatInfo items; other kinds of cards in the list are ignored.
     */
    public static int countThreatCards(List<Object> scanResults) {
        int counter = 0;
        for (Object oListItem : scanResults) {
            if (oListItem instanceof ThreatInfo) {
                counter++;
            }
        }
        return counter;
    }

    public static boolean containsBoostCard(List<Object> scanResults) {
        boolean bres = false;
        for (Object oListItem : scanResults) {
            if (oListItem instanceof ScanLimits) {
                bres = true;
                break;
            }
        }

        return bres;
    }

    /**
     * From API 9, opens the application details screen through a package: URI. Older releases
     * start the settings app's InstalledAppDetails activity and pass the name under the extra key
     * pkg on API 8, or under the longer key before that.
     */
    public static void openAppSettings(Context context, String packageName) {
        final Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
        } else {
            final String appPkgName = (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }

        context.startActivity(intent);
    }

    /**
     * Tries the settings app's ManageApplications activity, then the application settings screen,
     * then the general settings screen, moving on whenever starting one throws. Only the last
     * failure is logged.
     */
    public static void openManageApplications(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN);
            intent.setClassName("com.android.settings", "com.android.settings.ManageApplications");
            context.startActivity(intent);
        } catch (Exception e) {
            try {
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS));
            } catch (Exception e2) {
                try {
                    context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts the persistent status notification. It always uses id 10006, so each call replaces the
     * previous status instead of adding another. FLAG_ONGOING_EVENT is set on the built
     * Notification so that the user cannot swipe it away.
     */
    public static void showAlertNotification(final Context context, String contentTitle, String text) {
        try {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(
                            context)
                            .setSmallIcon(R.drawable.ic_noti_ticker)
                            .setContentTitle(contentTitle)
                            .setContentText(text)
                            .setTicker(text);

            Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);
            mBuilder.setLargeIcon(bm);

            Intent clickIntent = new Intent(context,
                    ScanResultActivity.class);
            if (text.equals(context.getString(R.string.notification_vdb_updated_text))) {
                clickIntent.setAction("com.dalbefen.privacyshield.intent.action.NOTIFICATION_CLILCKED_SCAN_NOW");
            } else {
                clickIntent.setAction("com.dalbefen.privacyshield.intent.action.NOTIFICATION_CLILCKED");
            }

            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager mNotifyMgr = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            final Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotifyMgr.notify(10006, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a scan only when the stored label differs from the off label and no scan is
     * already scheduled, so an existing alarm is never replaced here. The label maps to an
     * interval as in getScheduledScanType, and an unknown label passes SCHEDULE_NONE.
     */
    public static void scheduleScanAlarm(Context context) {
        boolean isScheduledEnabled = false;
        final String spSchdeduleScan = context.getString(R.string.pref_description_off);
        isScheduledEnabled = PreferenceManager.getDefaultSharedPreferences(context).getString("scheduled_scan_list", context.getString(R.string.pref_description_off)).equals(spSchdeduleScan) ? false : true;

        try {
            if (isScheduledEnabled) {
                new ScheduledScanAlarmReceiver();
                if (!ScheduledScanAlarmReceiver.isScanScheduled(context)) {
                    String scanInterval = PreferenceManager.getDefaultSharedPreferences(context).getString("scheduled_scan_list",
                            context.getResources().getString(R.string.pref_description_off));

                    int nInterval = ScheduledScanAlarmReceiver.SCHEDULE_NONE;
                    if (scanInterval.equals(context.getResources().getString(
                            R.string.pref_description_once_a_day))) {
                        nInterval = ScheduledScanAlarmReceiver.SCHEDULE_DAILY;
                    } else if (scanInterval.equals(context.getResources().getString(
                            R.string.pref_description_once_a_week))) {
                        nInterval = ScheduledScanAlarmReceiver.SCHEDULE_WEEKLY;
                    } else if (scanInterval.equals(context.getResources().getString(
                            R.string.pref_description_once_a_month))) {
                        nInterval = ScheduledScanAlarmReceiver.SCHEDULE_MONTHLY;
                    }

                    ScheduledScanAlarmReceiver.scheduleScan(context,
                            nInterval);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the server's version line and, if it is newer, downloads, verifies and installs the
     * definitions. Returns SUCCESS, ALREADY_LATEST, VDB_INVALID or CONNECT_FAILED. Every exception
     * becomes CONNECT_FAILED and deletes the partly written download. The finally block closes
     * both connections and all streams on every return path.
     */
    public static String updateVirusDefinitions(Context context) {
        HttpURLConnection connection = null;
        HttpURLConnection connection2 = null;
        String sDownloadedDef = null;
        InputStream is = null;
        BufferedReader reader = null;
        FileOutputStream fileOutput = null;
        InputStream inputStream = null;

        String result = "SUCCESS";

        try {
            String codeFilePath = "https://vdb-updates.example/vdb/wa/v6/ver.htm";
            URL u = new URL(codeFilePath);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("GET");

            // -1 is a reply of unknown length (chunked or compressed), read as well
            if (connection.getContentLength() != 0) {

                is = connection.getInputStream();
                // Reading starts here; a declared length of zero went to the else branch as
                // CONNECT_FAILED.
                reader = new BufferedReader(new InputStreamReader(is));

                // The first line must be a version of at least eight characters. An empty reply
                // makes readLine return null, which throws and ends as CONNECT_FAILED.
                sDownloadedDef = reader.readLine().trim();
                if (sDownloadedDef.length() < 8) {
                    result = "CONNECT_FAILED";
                    return result;
                }

                // Record the update time.
                recordUpdateTime(context);

                // compare vdb versions.
                int nLastVdbVerion = VdbPreferences.getLastScanVdbVersion(context);
                // The update time is recorded before this comparison, so a check that finds
                // nothing newer still refreshes the shown time. A version line that is not an
                // integer throws here and ends as CONNECT_FAILED. For example, 12345678 against a
                // stored 12345677 goes on, while 12345678 against 12345678 returns ALREADY_LATEST.
                int nNewVdbVerion = Integer.parseInt(sDownloadedDef);
                if (nNewVdbVerion <= nLastVdbVerion) {
                    result = "ALREADY_LATEST";
                    return result;
                }

                // The version line names the file to fetch: version 12345678 downloads
                // 12345678.vdb into the files directory under that same name.
                codeFilePath = "https://vdb-updates.example/vdb/wa/v6/" + sDownloadedDef + ".vdb";
                URL url = new URL(codeFilePath);
                connection2 = (HttpURLConnection) url.openConnection();
                connection2.setRequestMethod("GET");

                // Rejects a declared length under 10 bytes but lets -1, an unknown length,
                // through.
                if (connection2.getContentLength() < 10 && connection2.getContentLength() != -1) {
                    result = "VDB_INVALID";
                    return result;
                }

                fileOutput = new FileOutputStream(new File(context.getFilesDir(),
                        sDownloadedDef + ".vdb"));
                inputStream = connection2.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // The loop ends at end of stream; with a non-empty buffer, read never returns 0,
                // so the test acts like a check for -1.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                }

                // verify the vdb version
                String sLocalVdbPath = context.getFilesDir() + "/" +
                        sDownloadedDef + ".vdb";
                // The native engine checks the downloaded file, and any nonzero code leaves
                // cur.vdb untouched.
                int nSceResultCode = SCENative.sceVerifyDef(sLocalVdbPath);
                if (nSceResultCode != 0) {
                    result = "VDB_INVALID";
                    return result;
                }

                // Replace the new vdb file as the current vdb file.
                File curVdbFile = new File(context.getFilesDir() + "/cur.vdb");
                // cur.vdb is deleted before the rename so that the verified file can take its
                // name. The stored version changes only after that.
                if (curVdbFile.exists()) {
                    curVdbFile.delete();
                }

                new File(sLocalVdbPath).renameTo(curVdbFile);
                VdbPreferences.setLastScanVdbVersion(context, Integer.parseInt(sDownloadedDef));
            } else {
                result = "CONNECT_FAILED";
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            result = "CONNECT_FAILED";
            if (sDownloadedDef != null) {
                File vdbFile = new File(context.getFilesDir() + "/" +
                        sDownloadedDef + ".vdb");
                if (vdbFile.exists()) {
                    vdbFile.delete();
                }
            }
            return result;
        } finally {
            try {
                if (connection != null) {
                    connection.disconnect();
                }

                if (connection2 != null) {
                    connection2.disconnect();
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (fileOutput != null) {
                    fileOutput.close();
                }

                if (is != null) {
                    is.close();
                }

                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores the update text under update_vdb_preference, with the current time passed as the
     * single format argument. The kk pattern prints hours 1 to 24, so midnight shows as 24.
     */
    public static void recordUpdateTime(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        EditorCompat.applyOrCommit(editor.putString(
                "update_vdb_preference",
                String.format(
                        context.getResources().getString(
                                R.string.pref_description_update_virus_definitions),
                        new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", context.getResources()
                                .getConfiguration().locale).format(new Date(System
                                .currentTimeMillis())))));
    }

    /**
     * Builds the five device lines that open the feedback email: device id, model, release, kernel
     * text and display build, each followed by a newline. If computing the id throws, the whole
     * block is empty.
     */
    private static String buildDeviceInfo() {
        String deviceInfo = "";
        String deviceId;
        try {
            deviceId = ScanUtils.computeDeviceId();
        } catch (Exception e) {
            return deviceInfo;
        }

        String deviceName = Build.MODEL;
        String sysVersion = Build.VERSION.RELEASE;
        String kernelVersion = ScanUtils.readKernelVersion();
        String baseVerison = Build.DISPLAY;

        deviceInfo = "" + deviceId + "\n" +
                deviceName + "\n" +
                sysVersion + "\n" +
                kernelVersion + "\n" +
                baseVerison + "\n";

        return deviceInfo;
    }

    /**
     * Counts the text view up from 0 to endValue over three seconds at a constant rate, formatting
     * each value with fmtStr, which takes one integer argument. Returns false below Honeycomb or
     * if start throws, and true once the animation has started.
     */
    public static boolean animateCounter(int endValue, TextView textView, final String fmtStr) {
        boolean bres = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return bres;
        }

        ValueAnimator animator = ValueAnimator.ofInt(0, endValue);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(3000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? (Integer) animation
                        .getAnimatedValue() : 0;
                textView.setText(String.format(fmtStr, animatedValue));
            }
        });

        try {
            animator.start();
            bres = true;
        } catch (Exception e) {
        }

        return bres;
    }

    /**
     * Counts from startValue to endValue over one second. When the count ends at zero on a card of
     * type 2, the card is removed, position 0 is refreshed, event 1005 is recorded and the rating
     * dialog may appear. Below Honeycomb, the same removal happens at once, without the dialog,
     * and false is returned.
     */
    public static boolean animateAndFinish(int startValue, int endValue, final TextView textView, final String fmtStr, final Context context, final PrivacyCardAdapter adapter, final ScanLimits item, final int cardType) {
        boolean bres = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Just finish the page.
            if (endValue == 0 && cardType == 2) {
                adapter.removeItem(item);
                adapter.notifyItemChanged(0);
                SecurityDatabase.getInstance(context).recordEvent(1005);
            }

            return bres;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
            animator.setInterpolator(new LinearInterpolator());
            animator.setDuration(1000);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (endValue == 0 && cardType == 2) {
                        try {
                            // Blocks the thread that delivers the end callback for 500 ms before
                            // the card is removed.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        adapter.removeItem(item);
                        adapter.notifyItemChanged(0);
                        SecurityDatabase.getInstance(context).recordEvent(1005);
                        ScanUtils.showRatingDialog(context);
                    }
                }

                @Override
                public void onAnimationCancel(Animator anim) {

                }
            });

            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        int animatedValue = (Integer) animation.getAnimatedValue();
                        textView.setText(String.format(fmtStr, animatedValue));
                    }
                }
            });

            try {
                animator.start();
                bres = true;
            } catch (Exception e) {
            }
        }

        return bres;
    }

    /**
     * Uses pref_launch_time as a countdown with a default of 1. A value above 1 is decremented and
     * saved. The dialog shows only when the value is then 1 and ScanResultActivity is resumed. Yes
     * and Never store 0, which never shows again. Later stores 3, so the next call saves 2 and
     * shows nothing, and the call after that saves 1 and shows the dialog.
     */
    public static void showRatingDialog(final Context context) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            int launchTime = prefs.getInt("pref_launch_time", 1);
            if (launchTime > 1) {
                EditorCompat.applyOrCommit(prefs.edit().putInt("pref_launch_time", --launchTime));
            }

            // If the activity is not resumed while the value is 1, nothing is saved, so the dialog
            // can still show on a later call.
            if (launchTime == 1 && ScanResultActivity.resumed) {
                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.do_you_like_wa_antivirus)
                                .setMessage(R.string.boosted_suggest_rating)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openMarketRating(context);
                                        EditorCompat.applyOrCommit(prefs.edit().putInt("pref_launch_time", 0));
                                    }
                                });

                DialogInterface.OnClickListener laterListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remind me later
                        EditorCompat.applyOrCommit(prefs.edit().putInt("pref_launch_time", 3));
                    }
                };
                alertBuilder.setNeutralButton(R.string.later, laterListener);

                alertBuilder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Never show again
                        EditorCompat.applyOrCommit(prefs.edit().putInt("pref_launch_time", 0));
                    }
                }).create().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the store app through a market URI and falls back to the web listing when no activity
     * handles it. The thanks toast is shown either way.
     */
    public static void openMarketRating(Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }

        Toast.makeText(context, R.string.thanks_for_high_rating_on_google_play, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same store-then-web fallback for a fixed package, without a toast.
     */
    public static void openAntiSpyMarket(Context context) {
        Uri uri = Uri.parse("market://details?id=com.stopbadapp.antispy");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=com.stopbadapp.antispy")));
        }
    }

    /**
     * Builds one line per report returned by listReportsByCompare with ">", each ending in a
     * newline. Type 3 prints as SdCard App, 1 as User App and anything else as System App. Scores
     * 20, 15 and 10 print as Malware, Greyware and Risky, and anything else as NA.
     */
    private static String buildScanReport(Context context) {
        String result = "";
        SecurityDatabase db = SecurityDatabase.getInstance(context);
        List<ScanSettings> infos = db.listReportsByCompare(">");
        for (ScanSettings info : infos) {
            result += info.packageName + " - " + info.appName + " - " + info.installTime + " - " +
                    (info.type == 3 ? "SdCard App" : (info.type == 1 ? "User App" : "System App")) + " - " +
                    (info.score == 20 ? "Malware" : (info.score == 15 ? "Greyware" : (info.score == 10 ? "Risky" : "NA"))) + " - " + info.sourceDir + "\n";
        }
        return result;
    }

    /**
     * The body is the device block followed by the report lines. The thank-you toast appears even
     * when the chooser could not be started.
     */
    public static void sendFeedbackEmail(Context context) {
        String[] recipients = {"feedback@mail.example"};
        Resources res = context.getResources();
        String subject = res.getString(R.string.feedback) + "[WA Security]";
        String body = buildDeviceInfo() + ScanUtils.buildScanReport(context);

        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);

        try {
            context.startActivity(Intent.createChooser(email, subject));
        } catch(Exception e) {
            e.printStackTrace();
        }

        Toast.makeText(context, R.string.your_feedback_is_appreciated, Toast.LENGTH_LONG).show();
    }

    /**
     * Works like sendFeedbackEmail, but the body is a fixed prompt string with no device details
     * or reports.
     */
    public static void sendTranslatorEmail(Context context) {
        String[] recipients = {"feedback@mail.example"};
        Resources res = context.getResources();
        String subject = res.getString(R.string.pref_title_volunteer_translator) + "[WA Security]";
        String body = context.getString(R.string.improve_which_lang);

        //Create the intent
        Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("plain/text");
        email.putExtra(Intent.EXTRA_EMAIL, recipients);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, body);

        try {
            context.startActivity(Intent.createChooser(email, subject));
        } catch(Exception e) {
            e.printStackTrace();
        }

        Toast.makeText(context, R.string.translate_appreciate, Toast.LENGTH_LONG).show();
    }

    /**
     * Records event 100 only when at least one report exists, and returns the recorded entry, or
     * null otherwise.
     */
    public static NameValueEntry recordScanEvent(Context context) {
        NameValueEntry entry = null;

        SecurityDatabase db = SecurityDatabase.getInstance(context);
        int reportCount = db.countAllReports();
        if ( reportCount > 0 ) {
            entry = db.recordEvent(100);
        }

        return entry;
    }

    /**
     * From API 22, the package manager result is returned directly. On older releases, an
     * exception from it switches to parsing pm list packages output. Each line, such as
     * package:com.example.app, is cut after its first colon and looked up. A lookup failure stops
     * reading and keeps the packages found so far.
     */
    public static List<PackageInfo> getInstalledPackages(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            installedPackages = packageManager.getInstalledPackages(0);
        } else {
            try {
                installedPackages = packageManager.getInstalledPackages(0);
            } catch (Exception e) {
                // Fall back to listing the packages through the shell
                installedPackages = new ArrayList<PackageInfo>();
                BufferedReader reader = null;
                try {
                    Process process = Runtime.getRuntime().exec("pm list packages");
                    reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        installedPackages.add(packageManager.getPackageInfo(line.substring(line.indexOf(':') + 1), 0));
                    }
                    process.waitFor();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        return installedPackages;
    }

    /**
     * NameNotFoundException means not installed; any other exception counts as installed.
     */
    public static boolean isPackageInstalled(final Context ctx, String packageName)
    {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return true;
        }

        return true;
    }

    /**
     * A name that starts with the path separator is treated as a file path and counts as not
     * enabled when the file is missing. Otherwise the app's enabled flag decides, and an unknown
     * package gives false.
     */
    public static boolean isPackageNotEnabled(final Context ctx, String packageName) {
        boolean isDisabled = false;
        if (packageName.startsWith(File.separator)) {
            File file = new File(packageName);
            if (!file.exists()) {
                isDisabled = true;
            }
        } else {
            try {
                ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(packageName, 0);
                isDisabled = !appInfo.enabled;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return isDisabled;
    }

    /**
     * description must be a decimal number, since Integer.valueOf throws NumberFormatException
     * otherwise. Codes 1 to 50 map to their description strings, and any other number maps to the
     * na string.
     */
    public static String getThreatDescription(Context context, String description) {
        String result = "";
        int downloaderNo = Integer.valueOf(description);
        switch (downloaderNo) {
            case 1:
                result = context.getString(R.string.sms_thief_desc);
                break;
            case 2:
                result = context.getString(R.string.request_root_desc);
                break;
            case 3:
                result = context.getString(R.string.root_trojan_desc);
                break;
            case 4:
                result = context.getString(R.string.wifi_stealer_desc);
                break;
            case 5:
                result = context.getString(R.string.wifi_leak_desc);
                break;
            case 6:
                result = context.getString(R.string.app_dropper_desc);
                break;
            case 7:
                result = context.getString(R.string.backdoor_desc);
                break;
            case 8:
                result = context.getString(R.string.bot_desc);
                break;
            case 9:
                result = context.getString(R.string.chargeware_desc);
                break;
            case 10:
                result = context.getString(R.string.toll_fraud_desc);
                break;
            case 11:
                result = context.getString(R.string.click_fraud_desc);
                break;
            case 12:
                result = context.getString(R.string.data_leak_desc);
                break;
            case 13:
                result = context.getString(R.string.spyware_desc);
                break;
            case 14:
                result = context.getString(R.string.trackingware_desc);
                break;
            case 15:
                result = context.getString(R.string.eavesdroppingware_desc);
                break;
            case 16:
                result = context.getString(R.string.exploit_desc);
                break;
            case 17:
                result = context.getString(R.string.sideloaded_desc);
                break;
            case 18:
                result = context.getString(R.string.sms_spammer_desc);
                break;
            case 19:
                result = context.getString(R.string.email_spammer_desc);
                break;
            case 20:
                result = context.getString(R.string.worm_desc);
                break;
            case 21:
                result = context.getString(R.string.virus_desc);
                break;
            case 22:
                result = context.getString(R.string.trojan_desc);
                break;
            case 23:
                result = context.getString(R.string.mal_adware_desc);
                break;
            case 24:
                result = context.getString(R.string.agg_adware_desc);
                break;
            case 25:
                result = context.getString(R.string.riskware_desc);
                break;
            case 26:
                result = context.getString(R.string.pua_desc);
                break;
            case 27:
                result = context.getString(R.string.critical_vuln_desc);
                break;
            case 28:
                result = context.getString(R.string.general_vuln_desc);
                break;
            case 29:
                result = context.getString(R.string.porn_desc);
                break;
            case 30:
                result = context.getString(R.string.phishing_desc);
                break;
            case 31:
                result = context.getString(R.string.ransomware_desc);
                break;
            case 32:
                result = context.getString(R.string.slient_downloader_desc);
                break;
            case 33:
                result = context.getString(R.string.sms_sender_desc);
                break;
            case 34:
                result = context.getString(R.string.sms_intercepter_desc);
                break;
            case 35:
                result = context.getString(R.string.hide_icon_desc);
                break;
            case 36:
                result = context.getString(R.string.device_admin_desc);
                break;
            case 37:
                result = context.getString(R.string.delete_privacy_desc);
                break;
            case 38:
                result = context.getString(R.string.send_privacy_to_server_desc);
                break;
            case 39:
                result = context.getString(R.string.send_privacy_via_email_desc);
                break;
            case 40:
                result = context.getString(R.string.send_privacy_via_sms_desc);
                break;
            case 41:
                result = context.getString(R.string.surveillanceware_desc);
                break;
            case 42:
                result = context.getString(R.string.parent_control_desc);
                break;
            case 43:
                result = context.getString(R.string.private_packer_desc);
                break;
            case 44:
                result = context.getString(R.string.well_known_packer_desc);
                break;
            case 45:
                result = context.getString(R.string.unofficial_desc);
                break;
            case 46:
                result = context.getString(R.string.root_enabler_desc);
                break;
            case 47:
                result = context.getString(R.string.system_damage_desc);
                break;
            case 48:
                result = context.getString(R.string.slient_installer_desc);
                break;
            case 49:
                result = context.getString(R.string.fake_app_desc);
                break;
            case 50:
                result = context.getString(R.string.hacking_tool_desc);
                break;
            default:
                result = context.getString(R.string.na);
                break;
        }

        return result;
    }
}
