/*
 * Builds the settings screen from an XML resource, wires each preference to click or change
 * handlers, and runs a background update of the virus definitions file. initPreferences is the one
 * setup path: onCreate calls it after configuring the action bar, and UpdateTask calls it again
 * after emptying the screen, so summaries are reloaded from shared preferences. Scan-related
 * switches are vetoed while ScanAllService.running is set, and the schedule list arms or cancels
 * alarms through ScheduledScanAlarmReceiver. UpdateTask downloads, verifies and swaps in the
 * definitions file, then returns a result string that becomes a toast.
 */
package com.dalbefen.privacyshield;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.dalbefen.core.VdbPreferences;
import com.dalbefen.security.notify.PermissionUtils;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.receiver.ScheduledScanAlarmReceiver;
import com.dalbefen.security.service.ScanAllService;
import com.garletor.sdk.SCENative;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every wired preference reports its changes here, and onPreferenceChange tells them apart by
 * reference identity against the fields below.
 */
public class SettingsActivity extends DelegatingPreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * These references are reassigned on each initPreferences run, so comparisons always use the
     * preferences currently on screen.
     */
    private CheckBoxPreference safeBrowsingSwitch;
    private CheckBoxPreference systemScanSwitch;
    private CheckBoxPreference heuristicEngineSwitch;
    private CheckBoxPreference storageScanSwitch;
    private Preference updatePreference;
    private ListPreference scheduledScanList;
    /**
     * Reachable from the dialog's cancel button, which cancels it; a fresh task replaces it on
     * every update click, because an AsyncTask can execute only once.
     */
    public UpdateTask updateTask;

    /**
     * addPreferencesFromResource appends to the existing screen, which is why the callers that
     * rerun this method call removeAll first; without that, every entry would appear twice.
     */
    private void initPreferences() {
        addPreferencesFromResource(R.xml.pref_settings);

        Preference appVersionPref = findPreference("app_version_preference");
        // The summary is the string stored under the preference's own key, or empty when nothing
        // is stored.
        appVersionPref.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString(appVersionPref.getKey(), ""));

        Preference privacyPolicyPreference = findPreference("privacy_policy_preference");
        privacyPolicyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                try {
                    Intent cpIntent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://www.vendor.example/privacy.html"));
                    // Any failure to start a viewer, such as having no browser, is printed, and
                    // the click still counts as handled.
                    startActivity(cpIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        Preference volunteerTranslatorPreference = findPreference("volunteer_translator_preference");

        volunteerTranslatorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                ScanUtils.sendTranslatorEmail(SettingsActivity.this);
                return true;
            }
        });

        updatePreference = findPreference("update_vdb_preference");
        // Like the version entry, the summary is read from the store under the same key, and is
        // refreshed when the screen is rebuilt after an update.
        updatePreference.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString(updatePreference.getKey(), ""));
        updatePreference.setOnPreferenceChangeListener(this);

        updatePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(final Preference preference) {
                // The click reports false (not handled) while a scan is running, and an update
                // starts only when ScanAllService.running is false.
                boolean ok = false;
                if (ScanAllService.running) {
                    //Wait until scan complete
                    Toast.makeText(SettingsActivity.this, R.string.wait_until_scan_complete_tips, Toast.LENGTH_LONG).show();
                } else {
                    //Start update
                    try {
                        updateTask = new UpdateTask();
                        updateTask.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // ok becomes true even if execute threw, because the start was attempted.
                    ok = true;
                }
                return ok;
            }
        });

        CheckBoxPreference installationScanSwitch = (CheckBoxPreference) findPreference("installation_scan_switch");
        installationScanSwitch.setOnPreferenceChangeListener(this);

        safeBrowsingSwitch = (CheckBoxPreference) findPreference("safe_browsing_switch2");
        safeBrowsingSwitch.setOnPreferenceChangeListener(this);

        systemScanSwitch = (CheckBoxPreference) findPreference("system_scan_switch");
        systemScanSwitch.setOnPreferenceChangeListener(this);

        heuristicEngineSwitch = (CheckBoxPreference) findPreference("heuristic_engine_switch");
        heuristicEngineSwitch.setOnPreferenceChangeListener(this);

        storageScanSwitch = (CheckBoxPreference) findPreference("storage_scan_switch");
        storageScanSwitch.setOnPreferenceChangeListener(this);

        scheduledScanList = (ListPreference) findPreference("scheduled_scan_list");
        // The summary shows the stored value text, which onPreferenceChange later compares against
        // the localized labels.
        scheduledScanList.setSummary(scheduledScanList.getValue());
        scheduledScanList.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first so the delegate exists and its view factory is installed
        // before the action bar is queried.
        super.onCreate(savedInstanceState);

        try {
            // The action bar is null when the theme provides none; up navigation and the title are
            // then skipped.
            ActionBar ab = super.getDelegate().getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(R.string.settings);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        initPreferences();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int id = item.getItemId();
        // For the up button, a superclass handler takes priority; otherwise the activity navigates
        // to the parent activity declared for it in the manifest.
        if (id == android.R.id.home) {
            if (super.onMenuItemSelected(featureId, item))
                return true;

            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        boolean ok = true;
        if (preference == updatePreference) {
            // The change listener runs before the value is persisted, so this still reads the
            // previously stored text.
            updatePreference.setSummary(PreferenceManager.getDefaultSharedPreferences(this).getString(updatePreference.getKey(), ""));
        } else if (preference == scheduledScanList) {
            // A new receiver instance is created only so that scheduleScan can be called on it.
            ScheduledScanAlarmReceiver scheduledAlarm = new ScheduledScanAlarmReceiver();
            scheduledScanList.setSummary(newValue.toString());

            // Values are matched against localized resource strings, so the list's stored values
            // must equal these labels. For example, picking the once-a-week label calls
            // scheduleScan with SCHEDULE_WEEKLY, and a value that matches none of them only
            // updates the summary.
            if (newValue.toString().equals(getResources().getString(R.string.pref_description_off))) {
                if (ScheduledScanAlarmReceiver.isScanScheduled(this)) {
                    final AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    final Intent intent = new Intent(this, ScheduledScanAlarmReceiver.class);
                    // cancel removes an alarm only when this intent matches the scheduled one by
                    // component and filter fields, with request code 0.
                    final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
                    if (manager != null) {
                        manager.cancel(pendingIntent);
                    }
                }
                Toast.makeText(this, R.string.toast_scheduled_scan_off, Toast.LENGTH_SHORT).show();
            } else if (newValue.toString().equals(getResources().getString(R.string.pref_description_once_a_day))) {
                scheduledAlarm.scheduleScan(this, ScheduledScanAlarmReceiver.SCHEDULE_DAILY);
                Toast.makeText(this, R.string.toast_scheduled_scan_day, Toast.LENGTH_SHORT).show();
            } else if (newValue.toString().equals(getResources().getString(R.string.pref_description_once_a_week))) {
                scheduledAlarm.scheduleScan(this, ScheduledScanAlarmReceiver.SCHEDULE_WEEKLY);
                Toast.makeText(this, R.string.toast_scheduled_scan_week, Toast.LENGTH_SHORT).show();
            } else if (newValue.toString().equals(getResources().getString(R.string.pref_description_once_a_month))) {
                scheduledAlarm.scheduleScan(this, ScheduledScanAlarmReceiver.SCHEDULE_MONTHLY);
                Toast.makeText(this, R.string.toast_scheduled_scan_month, Toast.LENGTH_SHORT).show();
            }
        } else if (preference == safeBrowsingSwitch) {
            //Do nothing
        } else if (preference == systemScanSwitch) {
            // systemScanSwitch, heuristicEngineSwitch and storageScanSwitch share one rule: while
            // a scan runs the change is refused, otherwise it is accepted with a next-scan notice.
            if (ScanAllService.running) {
                //Wait until scan complete
                Toast.makeText(this, R.string.wait_until_scan_complete_tips, Toast.LENGTH_LONG).show();
                ok = false;
            } else {
                Toast.makeText(this, R.string.take_effect_on_next_scan, Toast.LENGTH_LONG).show();
            }
        } else if (preference == heuristicEngineSwitch) {
            if (ScanAllService.running) {
                //Wait until scan complete
                Toast.makeText(this, R.string.wait_until_scan_complete_tips, Toast.LENGTH_LONG).show();
                ok = false;
            } else {
                Toast.makeText(this, R.string.take_effect_on_next_scan, Toast.LENGTH_LONG).show();
            }
        } else if (preference == storageScanSwitch) {
            if (ScanAllService.running) {
                //Wait until scan complete
                Toast.makeText(this, R.string.wait_until_scan_complete_tips, Toast.LENGTH_LONG).show();
                ok = false;
            } else {
                boolean storageOk = true;
                // newValue is the Boolean the checkbox proposes, so parsing its text gives true
                // when the switch is being turned on.
                boolean enabled = Boolean.parseBoolean(newValue.toString());

                if (enabled) {
                    // Storage needs a runtime grant only from Android M (API 23) on; earlier
                    // versions grant it at install time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Request code 1 goes to onRequestPermissionsResult, which only calls
                            // super. After granting, the user has to toggle the switch again.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            storageOk = false;
                        }
                    }

                    if (!storageOk) {
                        Toast.makeText(this, R.string.grant_storage_permission_tips, Toast.LENGTH_LONG).show();
                        // Returning early leaves the switch off and skips the next-scan toast.
                        return false;
                    }
                }

                Toast.makeText(this, R.string.take_effect_on_next_scan, Toast.LENGTH_LONG).show();
            }
        }
        // Preferences without a branch here, such as installationScanSwitch and
        // safeBrowsingSwitch, are always accepted.
        return ok;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * doInBackground runs on a worker thread; onPreExecute, onPostExecute and onCancelled run on
     * the UI thread. After cancel, onCancelled replaces onPostExecute. The result is one of the
     * strings SUCCESS, CONNECT_FAILED, VDB_INVALID, ALREADY_LATEST or UPDATE_TASK_CANCELLED.
     */
    final class UpdateTask extends AsyncTask<Object, String, Object> {
        public ProgressDialog progressDialog;

        /**
         * The method reads a version line, compares it with the stored version, downloads
         * <version>.vdb into the private files directory, verifies it, and only then replaces
         * cur.vdb and records the new version. Every exception becomes CONNECT_FAILED.
         */
        private String downloadDefinitions() {
            HttpURLConnection connVersion = null;
            HttpURLConnection connVdb = null;
            FileOutputStream output = null;
            InputStream input = null;
            InputStream stream = null;
            String newVerString = null;
            try {
                publishProgress("0");
                URL verUrl = new URL("https://updates.vendor.example/vdb/wa/v6/ver.htm");
                connVersion = (HttpURLConnection) verUrl.openConnection();
                connVersion.setRequestMethod("GET");

                // -1 is a reply of unknown length (chunked or compressed), read as well
                int len = connVersion.getContentLength();
                // A reply declared empty (length 0) is treated as a failed connection.
                if (len != 0) {
                    stream = connVersion.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                    newVerString = reader.readLine().trim();

                    // Only an all-digit line of at least eight characters counts as a version.
                    // "12345678" passes, while "1.2" or "1234567" give CONNECT_FAILED. An 11-digit
                    // "99999999999" passes this test, but parseInt then throws, and the catch also
                    // returns CONNECT_FAILED.
                    if (newVerString.length() >= 8 && newVerString.matches("\\d+")) {
                        // With no stored version (0), refreshVirusDefinitions runs first, and the
                        // comparison below reads the stored version again afterwards.
                        if (VdbPreferences.getLastScanVdbVersion(SettingsActivity.this) == 0) {
                            ScanUtils.refreshVirusDefinitions(SettingsActivity.this);
                        }

                        int newVer = Integer.parseInt(newVerString);
                        // Only a strictly newer version downloads; an equal or older one records
                        // the update time and returns ALREADY_LATEST.
                        if (newVer > VdbPreferences.getLastScanVdbVersion(SettingsActivity.this)) {
                            if (!isCancelled()) {
                                URL myUrl = new URL("https://updates.vendor.example/vdb/wa/v6/" + newVerString + ".vdb");
                                connVdb = (HttpURLConnection) myUrl.openConnection();
                                connVdb.setRequestMethod("GET");

                                int fileLen = connVdb.getContentLength();

                                // A file of known length must have at least 10 bytes, and an
                                // unknown length (-1) is accepted; lengths 0 to 9 give
                                // VDB_INVALID.
                                if (fileLen >= 10 || fileLen == -1) {
                                    // The download goes to a name derived from the version, so the
                                    // catch block can find and delete a partial file by that name.
                                    output = new FileOutputStream(new File(getFilesDir(), newVerString + ".vdb"));
                                    input = connVdb.getInputStream();

                                    byte data[] = new byte[1024];

                                    long total = 0;
                                    int count;
                                    while ((count = input.read(data)) > 0) {
                                        total += count;
                                        // total is a long, so total*100 cannot overflow int. For
                                        // example, 512 of 2048 bytes publishes "25".
                                        publishProgress("" + (int) ((total * 100) / fileLen));
                                        output.write(data, 0, count);

                                        // Cancellation is checked after each chunk of up to 1024
                                        // bytes; returning here still runs the finally block,
                                        // which closes the streams.
                                        if (isCancelled()) {
                                            return "UPDATE_TASK_CANCELLED";
                                        }
                                    }

                                    String downloadedVdbFile = getFilesDir() + "/" + newVerString + ".vdb";
                                    // A nonzero result from SCENative.sceVerifyDef ends with
                                    // VDB_INVALID before cur.vdb is touched.
                                    if (SCENative.sceVerifyDef(downloadedVdbFile) != 0) {
                                        return "VDB_INVALID";
                                    }

                                    if (isCancelled()) {
                                        return "UPDATE_TASK_CANCELLED";
                                    }

                                    ScanUtils.recordUpdateTime(SettingsActivity.this);

                                    // Delete-then-rename replaces cur.vdb with the verified
                                    // download; between these two steps there is no cur.vdb.
                                    File vdbFile = new File(getFilesDir() + "/cur.vdb");
                                    if (vdbFile.exists()) {
                                        vdbFile.delete();
                                    }

                                    File downloadedFile = new File(downloadedVdbFile);
                                    downloadedFile.renameTo(vdbFile);

                                    // The stored version changes only after the swap, so the next
                                    // check compares against the file actually installed.
                                    VdbPreferences.setLastScanVdbVersion(SettingsActivity.this, Integer.parseInt(newVerString));

                                    return "SUCCESS";
                                } else {
                                    return "VDB_INVALID";
                                }
                            } else {
                                return "UPDATE_TASK_CANCELLED";
                            }
                        } else {
                            ScanUtils.recordUpdateTime(SettingsActivity.this);
                            return "ALREADY_LATEST";
                        }
                    } else {
                        return "CONNECT_FAILED";
                    }
                } else {
                    return "CONNECT_FAILED";
                }
            } catch (Exception e) {
                e.printStackTrace();

                // A partial file can be located only once the version line was read; before that,
                // nothing has been written.
                if (newVerString != null) {
                    File partialDownload = new File(getFilesDir() + "/" + newVerString + ".vdb");
                    if (partialDownload.exists()) {
                        partialDownload.delete();
                    }
                }

                return "CONNECT_FAILED";
            } finally {
                // Runs on every return path, including the cancellation returns, and closes both
                // connections and all three streams.
                try {
                    if (connVersion != null) {
                        connVersion.disconnect();
                    }
                    if (connVdb != null) {
                        connVdb.disconnect();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
            // The screen is emptied before initPreferences so the appended entries don't
            // duplicate.
            getPreferenceScreen().removeAll();
            initPreferences();
        }
        @Override
        protected final Object doInBackground(final Object... v) {
            return downloadDefinitions();
        }

        @Override
        protected final void onPostExecute(final Object result) {
            String msg = null;
            // downloadDefinitions always returns a String. UPDATE_TASK_CANCELLED matches no branch
            // below, so it leaves msg null and shows no toast.
            String resultStr = (String) result;

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            if (resultStr.equals("SUCCESS")) {
                msg = getResources().getString(R.string.virus_def_updated_successfully);
            } else if (resultStr.equals("CONNECT_FAILED")) {
                msg = getResources().getString(R.string.connect_to_update_server_failed);
            } else if (resultStr.equals("VDB_INVALID")) {
                msg = getResources().getString(R.string.update_failed);
            } else if (resultStr.equals("ALREADY_LATEST")) {
                msg = getResources().getString(R.string.you_already_have_the_latest_version);
            }

            if (msg != null) {
                Toast.makeText(SettingsActivity.this, msg, Toast.LENGTH_LONG).show();
            }

            // Rebuilding reloads the update entry's summary from the stored text after the
            // attempt.
            getPreferenceScreen().removeAll();
            initPreferences();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // A new dialog is built for each run; any dialog left from an earlier run was
            // dismissed just above.
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setTitle(R.string.updating_definitions);
            progressDialog.setMessage(getResources().getString(R.string.please_wait_a_minute));
            // Not cancelable, so Back and outside touches leave it open; only the Cancel button
            // stops the update.
            progressDialog.setCancelable(false);
            // Determinate mode uses the default 0 to 100 scale, the same range as the percentages
            // that are published.
            progressDialog.setIndeterminate(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    // cancel(true) interrupts the worker thread, and downloadDefinitions also
                    // checks isCancelled between steps.
                    updateTask.cancel(true);
                }
            });

            progressDialog.show();
        }
    }
}
