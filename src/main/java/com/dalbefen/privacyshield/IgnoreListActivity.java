/*
 * Lists the reports the user chose to ignore and lets them stop ignoring all of them at once.
 * onCreate first prunes stale entries from the database list: type 1 entries whose package is no
 * longer installed, then type 2 entries whose package is not enabled. Each pruned entry has a
 * removed event recorded and its report deleted. The remaining list backs IgnoreListAdapter, and a
 * DataSetObserver and onResume both switch between the list and an empty hint based on its size.
 * The stop-all button resets every entry's status to 0 in the database, and also in the
 * application's live item while ScanAllService is running.
 */
package com.dalbefen.privacyshield;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.notify.ThreatNotifier;
import com.dalbefen.security.service.ScanAllService;

import java.util.Iterator;
import java.util.List;

public class IgnoreListActivity extends android.support.v7.app.AppCompatActivity {

    private ListView           ignoreList;

    private List<ScanSettings> ignoredApps;

    private SecurityDatabase   database;

    private IgnoreListAdapter  adapter;

    private DataSetObserver    observer;

    private TextView           emptyHintText;
    
    private Button stopIgnoreAllButton;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_ignore_list);
        try {
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(R.string.ignore_list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        database = SecurityDatabase.getInstance(this);
        ignoredApps = database.listIgnoredReports();
        // Iterator.remove lets entries be dropped while walking the list without a
        // ConcurrentModificationException. Each dropped report is logged as a removed event before
        // its row is deleted, so the event is recorded from the setting's data.
        Iterator<ScanSettings> it = ignoredApps.iterator();
        while (it.hasNext()) {
            ScanSettings setting = it.next();
            if (setting.type == 1) {
                if (!ScanUtils.isPackageInstalled(IgnoreListActivity.this, setting.packageName)) {
                    ThreatNotifier.recordRemovedEvent(IgnoreListActivity.this, setting);
                    database.deleteReport(setting.packageName);
                    it.remove();
                }
            }
        }

        // A second pass with a fresh iterator handles type 2 entries. Entries of any other type
        // stay in the list.
        it = ignoredApps.iterator();
        while (it.hasNext()) {
            ScanSettings setting = it.next();
            if (setting.type == 2) {
                if (ScanUtils.isPackageNotEnabled(IgnoreListActivity.this, setting.packageName)) {
                    ThreatNotifier.recordRemovedEvent(IgnoreListActivity.this, setting);
                    database.deleteReport(setting.packageName);
                    it.remove();
                }
            }
        }
        
        stopIgnoreAllButton = (Button) findViewById(R.id.stop_ignore_all_btn);
        stopIgnoreAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each entry is updated in memory, in the database and in the event log. While a
                // scan is running, the in-progress item is updated too, and a failed lookup there
                // is only logged so the loop carries on with the next entry.
                for (ScanSettings reportEntry : ignoredApps) {
                    reportEntry.status = 0;
                    database.updateReportStatus(reportEntry.packageName, 0);
                    ThreatNotifier.recordStopIgnoreEvent(IgnoreListActivity.this, reportEntry);
                    if (ScanAllService.running) {
                        try {
                            WAApplication.getInstance().getItem(reportEntry.packageName).status = 0;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The toast tells the user the change applies from the next scan, since one is
                // already running.
                if (ScanAllService.running) {
                    Toast.makeText(IgnoreListActivity.this, R.string.take_effect_on_next_scan, Toast.LENGTH_SHORT).show();
                }
                // Clearing the list before notifying lets the observer see size 0 and switch to
                // the empty hint.
                ignoredApps.clear();
                
                // onClick already runs on the UI thread, so this Runnable runs straight away.
                runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                        ignoreList.setVisibility(View.GONE);
                        stopIgnoreAllButton.setVisibility(View.GONE);
                        emptyHintText.setVisibility(View.VISIBLE);
                    }
                });
                
            }
        });

        // The click listener reads adapter and ignoreList only when clicked, which is why creating
        // them after wiring the button still works.
        adapter = new IgnoreListAdapter(this, ignoredApps);
        ignoreList = (ListView) findViewById(R.id.ignore_list);
        ignoreList.setAdapter(adapter);

        emptyHintText = (TextView) findViewById(R.id.empty_hint_text);

        // Fires on every notifyDataSetChanged. It only ever hides the list, never shows it again,
        // so restoring visibility is left to onResume.
        observer = new DataSetObserver() {

            @Override
            public void onChanged() {
                super.onChanged();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (ignoredApps.size() == 0) {
                            ignoreList.setVisibility(View.GONE);
                            stopIgnoreAllButton.setVisibility(View.GONE);
                            emptyHintText.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }

        };

        adapter.registerDataSetObserver(observer);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering undoes the registration made in onCreate, so the adapter drops its
        // reference to this activity's observer.
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both states are set explicitly, so returning to the screen after entries were cleared or
        // pruned shows the matching views.
        if (ignoredApps.size() > 0) {
            ignoreList.setVisibility(View.VISIBLE);
            stopIgnoreAllButton.setVisibility(View.VISIBLE);
            emptyHintText.setVisibility(View.GONE);
        } else {
            ignoreList.setVisibility(View.GONE);
            stopIgnoreAllButton.setVisibility(View.GONE);
            emptyHintText.setVisibility(View.VISIBLE);
        }
    }
}
