/*
 * Builds and maintains the security result screen. onCreate wires the views, the card adapter and
 * the launch-time preferences, and each onResume rebuilds the shared cards list: the scan summary
 * first, then threat cards, an event list card and possibly a boost card. Threat cards come from
 * the live summary while ScanAllService is running and from SecurityDatabase otherwise. onResume
 * registers StatusReceiver and BatteryReceiver, which hold this activity and update its cards,
 * adapter and header, and onPause unregisters them, so the two calls must stay paired. The status
 * header is recomputed from the database by updateStatus at the end of every resume.
 */
package com.dalbefen.privacyshield;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAdsManager;
import com.dalbefen.core.EditorCompat;
import com.dalbefen.core.NameValueEntry;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.privacyshield.holder.CardItemAnimator;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.notify.ThreatNotifier;
import com.dalbefen.security.service.ScanAllService;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScanResultActivity extends AppCompatActivity {
  private BroadcastReceiver batteryReceiver;
  public NativeAdHolder adCard;
  public NativeAdsManager adsManager;
  PrivacyCardAdapter adapter;
  public PrivacyHelper scanSummary;
  public SecurityDatabase scanRepository;
  /**
   * Cleared by StatusReceiver when it next requests ads.
   */
  public boolean adRetryPending = false;
  /**
   * Ordered cards shown in the list, handed to PrivacyCardAdapter at creation and read by both
   * receivers; cleared and rebuilt on every onResume.
   */
  public List<Object> cards;
  public WAApplication app;
  public ItemHolder cardList;
  public ImageView statusImage;
  public TextView statusTitle;
  public TextView statusSubtitle;
  /**
   * True when no earlier launch time was stored at the most recent onCreate.
   */
  public static boolean firstLaunch = false;
  SharedPreferences prefs;
  private BroadcastReceiver statusReceiver;
  /**
   * True between onResume and onPause; being static, it reflects the most recently resumed or
   * paused instance.
   */
  public static boolean resumed;

  public ScanResultActivity() {
    this.cards = new ArrayList<>();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scan_result);
    this.statusImage = (ImageView) findViewById(R.id.status_image);
    this.statusTitle = (TextView) findViewById(R.id.status_text_title);
    this.statusSubtitle = (TextView) findViewById(R.id.status_text_subtitle);
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    this.scanRepository = SecurityDatabase.getInstance(this);
    this.app = WAApplication.getInstance();
    this.adsManager = this.app.adsManager;
    RecyclerView rv = (RecyclerView) findViewById(R.id.cards_container_rv);
    WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    rv.setLayoutManager(layoutManager);
    // Taken once so both preferences written below get the same timestamp.
    long now = System.currentTimeMillis();
    this.adapter = new PrivacyCardAdapter(this, this.cards, this.adsManager);
    rv.setHasFixedSize(true);
    rv.setAdapter(this.adapter);

    rv.setItemAnimator(new CardItemAnimator());
    this.cardList = new ItemHolder();
    // The stored launch time is read before it is overwritten below, so a missing value (0) marks
    // the first launch, and only then is event 1000 recorded.
    if (this.prefs.getLong("com.garletor.mtm.shared.pref.LAST_LAUNCH", 0L) == 0L) {
      firstLaunch = true;
      this.scanRepository.recordEvent(1000);
    } else {
      firstLaunch = false;
    }

    EditorCompat.applyOrCommit(this.prefs.edit().putLong("com.garletor.mtm.shared.pref.LAST_LAUNCH", now));
    EditorCompat.applyOrCommit(this.prefs.edit().putLong("boost_reminder_daily", now));

  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    // Cleared so repeated resumes do not stack cards. The summary goes in first, and neither
    // insertItem nor the ad insertion at position 1 displaces it, which StatusReceiver relies on
    // when it refreshes row 0.
    this.cards.clear();
    this.scanSummary = WAApplication.getInstance().privacyHelper;
    this.cards.add(this.scanSummary);
    if (ScanAllService.running) {
      // During a running scan the live flaggedItems map is pruned in place through its iterator,
      // so removing entries does not break the loop.
      Iterator<Map.Entry<String, ScanSettings>> it = this.scanSummary.flaggedItems.entrySet().iterator();

      while (it.hasNext()) {
        ScanSettings scanItem = it.next().getValue();
        // Type 1 items whose package is gone, and type 2 items whose package is disabled, are
        // dropped from the database, the app and the map, and their threat counts are decremented.
        if (scanItem.type == 1) {
          if (!ScanUtils.isPackageInstalled(this, scanItem.packageName)) {
            ThreatNotifier.recordRemovedEvent(this, scanItem);
            scanRepository.deleteReport(scanItem.packageName);
            this.app.removeItem(scanItem.packageName);
            it.remove();
            ScanUtils.decrementThreatCounts(scanItem, this.scanSummary);
            continue;
          }
        } else if (scanItem.type == 2 &&
                ScanUtils.isPackageNotEnabled(this, scanItem.packageName)) {
          ThreatNotifier.recordRemovedEvent(this, scanItem);
          scanRepository.deleteReport(scanItem.packageName);
          this.app.removeItem(scanItem.packageName);
          it.remove();
          ScanUtils.decrementThreatCounts(scanItem, this.scanSummary);
          continue;
        }

        // Any other item with a nonzero status leaves the map and the counts but keeps its
        // database report; only items with status 0 reach insertItem.
        if (scanItem.status != 0) {
          it.remove();
          ScanUtils.decrementThreatCounts(scanItem, this.scanSummary);
          continue;
        }
        insertItem(scanItem);
      }
    } else {
      // Without a running scan the summary is rebuilt from the database; collectScanResults must
      // supply at least four counts, read here as virus, adware, PUA and scanned totals.
      this.scanSummary.reset();
      List<Integer> threatCounts = new ArrayList<>();
      List<ScanSettings> settings = new ArrayList<>();
      scanRepository.collectScanResults(threatCounts, settings);
      this.scanSummary.virusCount = threatCounts.get(0);
      this.scanSummary.adwareCount = threatCounts.get(1);
      this.scanSummary.puaCount = threatCounts.get(2);
      this.scanSummary.scannedTotal = threatCounts.get(3);



      ScanSettings scanItem;
      // The update clause runs insertItem after each item has been put into flaggedItems.
      for(Iterator<ScanSettings> itemIterator = settings.iterator(); itemIterator.hasNext(); this.insertItem(scanItem)) {
        scanItem = itemIterator.next();
        this.scanSummary.flaggedItems.put(scanItem.packageName, scanItem);
      }

      // The first matching case sets the header text, so viruses outrank adware, adware outranks
      // PUA, and any stored report means safe. For example, 0 viruses and 2 adware give
      // need_attention with adware_found. The never_scanned subtitle is checked again below before
      // boosting.
      if (this.scanSummary.virusCount > 0) {
        this.scanSummary.statusText = this.getResources().getString(R.string.in_danger);
        this.scanSummary.subtitle = this.getResources().getString(R.string.virus_found);
      } else if (this.scanSummary.adwareCount > 0) {
        this.scanSummary.statusText = this.getResources().getString(R.string.need_attention);
        this.scanSummary.subtitle = this.getResources().getString(R.string.adware_found);
      } else if (this.scanSummary.puaCount > 0) {
        this.scanSummary.statusText = this.getResources().getString(R.string.need_attention);
        this.scanSummary.subtitle = this.getResources().getString(R.string.potential_issues_found);
      } else if (scanRepository.countAllReports() > 0) {
        this.scanSummary.statusText = this.getResources().getString(R.string.safe);
        this.scanSummary.subtitle = this.getResources().getString(R.string.everything_is_ok);
      } else {
        this.scanSummary.statusText = this.getResources().getString(R.string.need_attention);
        this.scanSummary.subtitle = this.getResources().getString(R.string.never_scanned);
      }
    }

    if (this.cards != null && this.cardList != null) {
      // Events are listed under the key "3"; a null result becomes an empty list so the card never
      // holds null items.
      List<NameValueEntry> items = SecurityDatabase.getInstance(this).listEvents("3");
      if(items == null) {
        items = new ArrayList<>();
      }

      this.cardList.items = items;
      // An event card already in the list is refreshed in place; otherwise it is appended.
      if (this.cards.contains(this.cardList)) {
        int position = this.cards.indexOf(this.cardList);
        this.adapter.notifyItemChanged(position);
      } else {
        this.adapter.addItem(this.cardList);
      }
    }

    // The ongoing notification repeats the header text chosen above.
    if (ScanUtils.isOngoingNotificationEnabled(this)) {
      ScanUtils.showAlertNotification(this, this.scanSummary.statusText, this.scanSummary.subtitle);
    }

    // Fresh receivers are built on each resume and released in onPause. From Android 13 the status
    // receiver is registered as not exported, so other apps cannot send it these actions.
    this.statusReceiver = new StatusReceiver(this);
    IntentFilter statusFilter = new IntentFilter();
    statusFilter.addAction("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_BEGIN");
    statusFilter.addAction("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_END");
    statusFilter.addAction("com.dalbefen.privacyshield.intent.action.AV_JOB_DONE");
    statusFilter.addAction("UpdateScanResultStatus");
    // Each progress name gets the same action prefix; all of them except SCAN_FINISH reach the
    // receiver's last branch, which refreshes row 0.
    for (String action : new String[]{"SCE_SCAN_INIT_BEGIN", "SCE_SCAN_INIT_VDB", "SCE_SCAN_INIT_APP", "SCE_SCAN_INIT_SYSTEM",
            "SCAN_INIT_STORAGE", "SCAN_INIT_END", "SCE_SCAN_ONE_BEGIN", "SCE_SCAN_ONE_END", "SCAN_FINISH"}) {
      statusFilter.addAction("com.dalbefen.privacyshield.intent.action." + action);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.registerReceiver(this.statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      this.registerReceiver(this.statusReceiver, statusFilter);
    }
    this.batteryReceiver = new BatteryReceiver(this);
    IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
    // BATTERY_CHANGED is a sticky system broadcast, so the receiver gets the current battery state
    // right after registering.
    this.registerReceiver(this.batteryReceiver, batteryFilter);
    // This runs only if the memory is not boosted yet and a scan has happened. A known boost
    // level shows the boost card at once; otherwise boostMemory runs off the main thread.
    if(!WAApplication.boosted && !this.scanSummary.subtitle.equals(getResources().getString(R.string.never_scanned))) {
      // A positive memory figure from an earlier boost is reused instead of boosting again.
      if (WAApplication.getInstance().boostCard.memory > 0) {
        this.scanSummary.boostMemory = WAApplication.getInstance().boostCard.memory;
        this.refreshBoostCard();
      } else {
        (new Thread(new Runnable() {
          @Override
          public final void run() {
            ScanUtils.boostMemory(ScanResultActivity.this, null);
          }
        })).start();
      }
    }

    // One full refresh covers all the inserts and additions above.
    this.adapter.notifyDataSetChanged();

    // Open the uninstaller for the next pending package; skip packages whose uninstaller can't be found
    while (WAApplication.packageNames.size() > 0) {
      String packageName = WAApplication.packageNames.get(0);

      // Uninstallers are opened one package at a time; the finally block drops the head of
      // packageNames on every path.
      try {
        ScanUtils.openPackageUninstall(this, packageName);
      } catch (ActivityNotFoundException notFound) {
        int position = 0;
        Iterator<Object> iterator = this.cards.iterator();

        while (iterator.hasNext()) {
          Object item = iterator.next();
          if (item instanceof ThreatInfo && ((ThreatInfo) item).packageName.equals(packageName)) {
            iterator.remove();
            this.adapter.notifyItemRemoved(position);
            break;
          }
          ++position;
        }
        // With no uninstaller, the package's card is removed and the loop moves on. For [a, b]
        // where a has no uninstaller, a's card is removed, a is dropped, and b's uninstaller
        // opens.
        continue;
      } catch(Exception ex) {
        ex.printStackTrace();
      } finally {
        WAApplication.packageNames.remove(0);
      }
      // After an uninstaller opens, or another exception, the loop stops. At most one uninstaller
      // opens per resume, and the rest wait for a later resume.
      break;
    }
    
    // A safe summary broadcasts AV_JOB_DONE, which the status receiver registered above turns into
    // an ad card.
    if (this.scanSummary.statusText.equals(this.getResources().getString(R.string.safe))) {
      Intent intent1 = new Intent();
      intent1.setAction("com.dalbefen.privacyshield.intent.action.AV_JOB_DONE");
      this.sendBroadcast(intent1);
    }
    
    // The header views come from updateStatus, which reads the database again rather than the
    // summary.
    this.updateStatus();
  }

  private void insertItem(ScanSettings item) {
    // Skip items that already have a card
    for (Object o : this.cards) {
      if (o instanceof ThreatInfo && ((ThreatInfo) o).packageName.equals(item.packageName)) {
        return;
      }
    }

    // Only type 3 items, installed packages, or type 2 items named by an absolute path get a card;
    // other items are passed over without notice.
    if (item.type == 3 ||
            ScanUtils.isPackageInstalled(this, item.packageName) ||
            item.type == 2 && item.packageName.startsWith(File.separator)) {
      ThreatInfo threatInfo = new ThreatInfo(this, item);
      // Insert before the first threat card with a higher level
      int position = 0;
      while (position < this.cards.size()) {
        Object obj = this.cards.get(position);
        // Strictly greater keeps equal levels in arrival order. With levels [summary, 1, 3], a new
        // level 2 card lands at position 2. While the summary is first, position never stays 0.
        if (obj instanceof ThreatInfo && ((ThreatInfo) obj).level > threatInfo.level) {
          break;
        }
        ++position;
      }
      adapter.insertItem(threatInfo, position);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Leaving while a scan runs only shows a toast; nothing is stopped here.
    if (ScanAllService.running) {
      Toast.makeText(this, R.string.toast_scan_is_ongoing, Toast.LENGTH_SHORT).show();
    }

  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    // Receivers are nulled after unregistering, so a second onPause without an onResume does not
    // unregister twice, which would throw.
    if (this.statusReceiver != null) {
      this.unregisterReceiver(this.statusReceiver);
      this.statusReceiver = null;
    }

    if (this.batteryReceiver != null) {
      this.unregisterReceiver(this.batteryReceiver);
      this.batteryReceiver = null;
    }

  }

  public final void updateStatus() {
    // Counts come from the database report lists, not from scanSummary, and PUA reports count only
    // when the heuristic engine is enabled.
    int virusCount = this.scanRepository.listVirusReports().size();
    int adwareCount = this.scanRepository.listAdwareReports().size();
    int puaCount = 0;
    if (ScanUtils.isHeuristicEngineEnabled(this)) {
      puaCount = this.scanRepository.listPuaReports().size();
    }

    // Same priority as onResume, but with no never-scanned case: an empty database shows safe, and
    // the safe branch also broadcasts AV_JOB_DONE.
    if (virusCount > 0) {
      this.statusTitle.setText(this.getResources().getString(R.string.in_danger));
      this.statusSubtitle.setText(this.getResources().getString(R.string.virus_found));
      this.statusImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_status_red));
      this.statusTitle.setTextColor(this.getResources().getColor(R.color.primary_text_red));
    } else if (adwareCount > 0) {
      this.statusTitle.setText(this.getResources().getString(R.string.need_attention));
      this.statusSubtitle.setText(this.getResources().getString(R.string.adware_found));
      this.statusImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_status_yellow));
      this.statusTitle.setTextColor(this.getResources().getColor(R.color.primary_text_orange));
    } else if (puaCount > 0) {
      this.statusTitle.setText(this.getResources().getString(R.string.need_attention));
      this.statusSubtitle.setText(this.getResources().getString(R.string.potential_issues_found));
      this.statusImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_status_yellow));
      this.statusTitle.setTextColor(this.getResources().getColor(R.color.primary_text_orange));
    } else {
      this.statusTitle.setText(this.getResources().getString(R.string.safe));
      this.statusSubtitle.setText(this.getResources().getString(R.string.everything_is_ok));
      this.statusImage.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_status_ok));
      this.statusTitle.setTextColor(this.getResources().getColor(R.color.primary_text_green));
      Intent mIntent = new Intent();
      mIntent.setAction("com.dalbefen.privacyshield.intent.action.AV_JOB_DONE");
      this.sendBroadcast(mIntent);
    }
  }

  /**
   * The boost card is added only while ScanUtils.containsBoostCard returns false for the
   * current cards.
   */
  public final void refreshBoostCard() {
    boolean containsItem = ScanUtils.containsBoostCard(this.cards);

    if (!containsItem) {
      adapter.addItem(WAApplication.getInstance().boostCard);
    }

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.dashboard, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handled items return true; any other item goes to the superclass.
    switch (item.getItemId()) {
      case R.id.menu_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
      case R.id.menu_ignore_list:
        startActivity(new Intent(this, IgnoreListActivity.class));
        return true;
      case R.id.menu_feedback:
        ScanUtils.sendFeedbackEmail(this);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
}
