/*
 * Runs a full device scan as a started service and reports its progress to the rest of the app.
 * onStartCommand picks a listener by intent action. startScan clears some stored report types,
 * then hands the engine and listener to a ScanRunnable on a new thread, and the engine drives the
 * ScanAllListener callbacks. Each callback updates the shared PrivacyHelper held by WAApplication
 * and sends a broadcast with the same action string. onScanFinished calls stopSelf, and onDestroy
 * then writes the application's cached items to the database.
 */
package com.dalbefen.security.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.core.VdbPreferences;
import com.dalbefen.privacyshield.PrivacyHelper;
import com.dalbefen.privacyshield.R;
import com.dalbefen.privacyshield.ScanResultActivity;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.callback.ScanItem;
import com.dalbefen.security.callback.ScanListener;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;
import com.garletor.sdk.ScanRunnable;
import com.garletor.sdk.VirusScanner;

public class ScanAllService extends Service {
	private VirusScanner engine;
	public SecurityDatabase database;
	
	/**
	 * totalCount comes from onScanInitEnd and scannedCount grows by one per onItemResult. Both are
	 * zeroed in onCreate and in onScanInitBegin, and their ratio gives the percent shown in the
	 * subtitle.
	 */
	private int totalCount;
	private int scannedCount;
	
	/**
	 * Static, so other components can check for an active scan without binding. It is set true in
	 * onCreate and onScanInitBegin, and false in onScanFinished and onDestroy.
	 */
	public static boolean running = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Bind requests get no interface; work starts only through onStartCommand.
		return null;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		running = true;
		
		scannedCount = totalCount = 0;
		ScanUtils.refreshVirusDefinitions(ScanAllService.this);
		VdbPreferences.resetWorkerCount();
		
		engine = VirusScanner.getInstance(this);
		// A nonzero initError stops the service without a database. onDestroy then skips saving
		// reports because database stays null.
		if (engine.initError != 0) 
			stopSelf();
		else
			database = SecurityDatabase.getInstance(this);
		
	}
	
	@Override
	public void onDestroy(){
		running = false;
		
		WAApplication myApp = WAApplication.getInstance();
		// database is null when engine init failed in onCreate. In that case the cached items are
		// neither written nor cleared.
		if (null != myApp && null != database) {
			database.insertReports(myApp.getAllItems());
			myApp.clearCache();
		}	
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// A null intent, or any action other than the two scan actions, starts nothing.
		if (intent != null) {
			if (intent.getAction().equals("ACTION_SCAN_ALL")) {
				// With scheduled false, no 10003 notifications are shown. On finish, notification
				// 10008 appears only if the result screen is not resumed.
				startScan(new ScanAllListener(false));
			} else if (intent.getAction().equals("ACTION_SCHEDULED_SCAN")) {
				startScan(new ScanAllListener(true));
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver a command, so an interrupted scan is not resumed.
		return Service.START_NOT_STICKY;
	}
	
	
	/**
	 * Type-three reports are always cleared before a scan. PUA reports are also cleared when the
	 * heuristic engine is off, and type-two reports when system scan is off, so results from
	 * disabled categories are not kept.
	 */
	private void startScan(ScanAllListener listener) {
		try {
			database.deleteTypeThreeReports();
			if (!ScanUtils.isHeuristicEngineEnabled(this))
				database.deletePuaReports();
			
			if (!ScanUtils.isSystemScanEnabled(this))
				database.deleteTypeTwoReports();
			
			// Started on a new thread, so onStartCommand returns without waiting for the scan.
			new Thread(new ScanRunnable(
				engine,
				listener,
				ScanUtils.isSystemScanEnabled(ScanAllService.this),
				ScanUtils.isStorageScanEnabled(ScanAllService.this)
			)).start();
		} catch (Exception ex) {
			
		}
	}
		
	/**
	 * Listener for one full scan. scheduled decides whether notification 10003 follows the scan's
	 * start, progress and end. Each callback writes its phase into status before broadcasting it.
	 */
	public final class ScanAllListener implements ScanListener {
		/**
		 * The application's single PrivacyHelper, read when the listener is created and written by
		 * every callback.
		 */
		public PrivacyHelper status = WAApplication.getInstance().privacyHelper;				
		public boolean scheduled;
		
		public ScanAllListener(boolean scheduled) {
			this.scheduled = scheduled;
		}
		
		@Override
		public final void onBoostBegin() {
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_BEGIN";
			status.title = getResources().getString(R.string.phone_boost);
			status.description = getResources().getString(R.string.freeable_memory);
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = getResources().getString(R.string.antivirus_and_boost);
		
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_BEGIN");
			sendBroadcast(intent);
			
		}
		
		@Override
		public final void onScanInitEnd(int total) {
			if (scheduled) {
				ScanUtils.showNotification(ScanAllService.this, 
						10003,
						getResources().getString(R.string.notification_scheduled_scan),
						getResources().getString(R.string.notification_scheduled_scan_ongoing),
						getResources().getString(R.string.notification_scheduled_scan_ongoing)
				);
			}
			
			totalCount = total;
			
			status.action = "com.dalbefen.privacyshield.intent.action.SCAN_INIT_END";
			status.total = totalCount;
			status.progress = 0;
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = String.format(getResources().getString(R.string.in_progress_s), "0%");

			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCAN_INIT_END");
			intent.putExtra("EXTRA_PROGRESSBAR_TOTAL", totalCount);
			sendBroadcast(intent);
		}
	
		@Override
		public final void onItemScanBegin(final ScanItem item) {			
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_SCAN_ONE_BEGIN";
			status.total = totalCount;
			// progress is the count before this item, because scannedCount only grows in
			// onItemResult.
			status.progress = scannedCount;
			status.description = item.appInfo.packageName;
			// flags picks the title template: 1 app, 2 system, 3 file, anything else an empty
			// title. The same value goes out as EXTRA_PROGRESSBAR_CURRENT_LOCATION.
			switch (item.appInfo.flags) {
			case 1:
				status.title = String.format(getResources().getString(R.string.scanning_app_s), item.appInfo.label);
				break;
			case 2:
				status.title = String.format(getResources().getString(R.string.scanning_system_s), item.appInfo.label);
				break;
			case 3:
				status.title = String.format(getResources().getString(R.string.scanning_file_s), item.appInfo.label);
				break;
			default:
				status.title = "";
			}
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_SCAN_ONE_BEGIN");
			
			intent.putExtra("EXTRA_PROGRESSBAR_TOTAL", totalCount);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT", scannedCount);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT_LOCATION",  item.appInfo.flags);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT_APPNAME", item.appInfo.label);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT_PACKAGE", item.appInfo.packageName);
			sendBroadcast(intent);
		}
	
		@Override
		public final void onItemResult(ScanItem item, ScanSettings result) {
			// Counted first, so the progress and percent include this item.
			scannedCount++;
			
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_SCAN_ONE_END";
			status.total = totalCount;
			status.progress = scannedCount;

			// Integer percent: with totalCount 40 and scannedCount 10, 10*100/40 gives 25%. If
			// totalCount is 0, the division throws ArithmeticException. It is caught, so the
			// subtitle keeps its old value and the callback goes on.
			try {
				status.statusText = getResources().getString(R.string.scanning);
				status.subtitle = String.format(getResources().getString(R.string.in_progress_s), scannedCount * 100 / totalCount + "%");
			} catch (ArithmeticException ae) {
				ae.printStackTrace();
			}
			 

			String packageName = item.appInfo.packageName;

			int scoreNum = result.score;
			boolean adware = null != result.category && result.category.equals("Adware");
							
			// The report comes from the application cache and otherwise from the database.
			// Counting checks the stored report's status but uses the fresh result's score.
			ScanSettings info = WAApplication.getInstance().getItem(packageName);
			if (null == info)
				info = database.getReport(packageName);
								
			// Only reports with status 0 are counted, and the first match wins. Score 15 with
			// category Adware counts as adware. Any other score above 10, including 15 without
			// Adware, counts as a virus. Exactly 10 counts as PUA only with the heuristic engine
			// on. Lower scores add nothing.
			if (info.status == 0) {
				if (scoreNum == 15 && adware) {
					status.adwareCount++;
					status.flaggedItems.put(info.packageName, info);
				} else if (scoreNum > 10) {
					status.virusCount++;
					status.flaggedItems.put(info.packageName, info);
				} else if (scoreNum == 10 && ScanUtils.isHeuristicEngineEnabled(ScanAllService.this)) {
					status.puaCount++;
					status.flaggedItems.put(info.packageName, info);
				}
			}
			
			status.scannedTotal++;
			
			// The progress broadcast is sent before the finish check, so receivers get the last
			// item's SCE_SCAN_ONE_END before SCAN_FINISH. With 40 items the finish fires on the
			// 40th result; with totalCount 0 it never fires from here.
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_SCAN_ONE_END");
								
			intent.putExtra("EXTRA_PROGRESSBAR_TOTAL", totalCount);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT", scannedCount);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT_LOCATION", item.appInfo.flags);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT_PACKAGE", item.appInfo.packageName);
			intent.putExtra("EXTRA_PROGRESSBAR_CURRENT_SECURITY_LEVEL", result.score);
			sendBroadcast(intent);
			
			// Scan Finished
			if (totalCount != 0 && scannedCount >= totalCount)
				onScanFinished();
		}
		
		@Override
		public final void onBoostEnd() {
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_END";
			status.title = getResources().getString(R.string.phone_boost);
			status.description = getResources().getString(R.string.freeable_memory);
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = getResources().getString(R.string.antivirus_and_boost);
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_BOOST_INIT_END");
			// Boost end carries the freed memory and the number of visible processes.
			intent.putExtra("EXTRA_BOOST_MEM", ScanUtils.totalBoostMemory());
			intent.putExtra("EXTRA_BOOST_APP", ScanUtils.getVisibleProcesses().size());
			sendBroadcast(intent);
		}
	
		@Override
		public final void onInstallScanBegin(final ScanItem item) {
			// A Toast needs a Looper thread. Posting to the main looper lets this callback run
			// from any thread, such as the scan thread started in startScan.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public final void run() {
					Toast.makeText(
							getApplicationContext(), 
							String.format(
									getResources().getString(R.string.wa_scanning),
									item.appInfo.label
							),
							Toast.LENGTH_LONG
					).show();
				}
			});
		}
	
		@Override
		public final void onInstallScanResult(ScanItem item, ScanSettings result) {
			
			// stopSelf leads to onDestroy, which saves the cached items if the database is open.
			stopSelf();
		}
	
		@Override
		public final void onScanInitBegin() {
			if (scheduled) {
				ScanUtils.showNotification(ScanAllService.this, 
						10003,
						getResources().getString(R.string.notification_scheduled_scan),
						getResources().getString(R.string.notification_scheduled_scan_started),
						getResources().getString(R.string.notification_scheduled_scan_started)
				);
			}
			
			// Counters and status are cleared at each scan start, so a new scan starts from zero
			// instead of the previous run's totals. The four status counters are set to zero again
			// after reset().
			totalCount = scannedCount = 0;
			
			status.reset();
			
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_BEGIN";
			status.title = getResources().getString(R.string.preparing);
			status.description = getResources().getString(R.string.please_wait_a_minute);
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = getResources().getString(R.string.antivirus_and_boost);
			status.virusCount = 0;
			status.adwareCount = 0;
			status.puaCount = 0;
			status.scannedTotal = 0;
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_BEGIN");
			sendBroadcast(intent);
	
			// Set again here because onScanFinished of an earlier scan cleared it.
			running = true;
		}
	
		@Override
		public final void onScanInitDefinitions() {
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_VDB";
			status.title = getResources().getString(R.string.updating_definitions);
			status.description = getResources().getString(R.string.please_wait_a_minute);
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = getResources().getString(R.string.antivirus_and_boost);
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_VDB");
			sendBroadcast(intent);
		}
	
		@Override
		public final void onScanInitSystem() {
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_SYSTEM";
			status.title = getResources().getString(R.string.preparing_system_files);
			status.description = getResources().getString(R.string.please_wait_a_minute);
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = getResources().getString(R.string.antivirus_and_boost);
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_SYSTEM");
			sendBroadcast(intent);
		}
	
		@Override
		public final void onScanInitApps() {
			status.action = "com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_APP";
			status.title = getResources().getString(R.string.preparing_apps);
			status.description = getResources().getString(R.string.please_wait_a_minute);
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = getResources().getString(R.string.antivirus_and_boost);
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCE_SCAN_INIT_APP");
			sendBroadcast(intent);
		}
	
		@Override
		public final void onScanInitStorage() {
			status.action = "com.dalbefen.privacyshield.intent.action.SCAN_INIT_STORAGE";
			status.title = getResources().getString(R.string.preparing_storage_files);
			status.description = getResources().getString(R.string.please_wait_a_minute);
			status.statusText = getResources().getString(R.string.scanning);
			status.subtitle = getResources().getString(R.string.antivirus_and_boost);
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCAN_INIT_STORAGE");
			sendBroadcast(intent);
		}
		
		@Override
		public final void onScanFinished() {
			// Verdict priority: viruses beat adware, adware beats PUA, and only zero in all three
			// gives safe. Each branch shows its text as an alert when ongoing notification is
			// enabled.
			status.action = "com.dalbefen.privacyshield.intent.action.SCAN_FINISH";
			if (status.virusCount > 0) {
				status.statusText = getResources().getString(R.string.in_danger);
				status.subtitle = getResources().getString(R.string.virus_found);
				if (ScanUtils.isOngoingNotificationEnabled(ScanAllService.this))
					ScanUtils.showAlertNotification(ScanAllService.this, 
						getResources().getString(R.string.in_danger),
						getResources().getString(R.string.virus_found)
					);
			}
			else if (status.adwareCount > 0) {
				status.statusText = getResources().getString(R.string.need_attention);
				status.subtitle = getResources().getString(R.string.adware_found);
				if (ScanUtils.isOngoingNotificationEnabled(ScanAllService.this))
					ScanUtils.showAlertNotification(ScanAllService.this, 
						getResources().getString(R.string.need_attention),
						getResources().getString(R.string.adware_found)
					);
			}
			else if (status.puaCount > 0) {
				status.statusText = getResources().getString(R.string.need_attention);
				status.subtitle = getResources().getString(R.string.potential_issues_found);
				if (ScanUtils.isOngoingNotificationEnabled(ScanAllService.this))						
					ScanUtils.showAlertNotification(ScanAllService.this, 
						getResources().getString(R.string.need_attention),
						getResources().getString(R.string.potential_issues_found)
					);
			}
			else {
				status.statusText = getResources().getString(R.string.safe);
				status.subtitle = getResources().getString(R.string.everything_is_ok);
				if (ScanUtils.isOngoingNotificationEnabled(ScanAllService.this))
					ScanUtils.showAlertNotification(ScanAllService.this, 
						getResources().getString(R.string.safe),
						getResources().getString(R.string.everything_is_ok)
					);
			}
			
			// The finished state clears the title and description left by the last phase.
			status.description = status.title = "";
			
			// Scheduled scans post "completed" and then the verdict, both under id 10003. Manual
			// scans notify under id 10008, and only when the result screen is not resumed.
			if (scheduled){
				ScanUtils.showNotification(ScanAllService.this,
						10003,
						getResources().getString(R.string.notification_scheduled_scan),
						getResources().getString(R.string.notification_scheduled_scan_completed),
						getResources().getString(R.string.notification_scheduled_scan_completed)
				);
				// The verdict is read back by comparing statusText with the safe string set above.
				// Adware and PUA results therefore also get the in-danger text.
				if (status.statusText.equals(getResources().getString(R.string.safe))) {
					ScanUtils.showNotification(ScanAllService.this, 
							10003,
							getResources().getString(R.string.notification_scheduled_scan),
							getResources().getString(R.string.notification_scheduled_scan_safe),
							getResources().getString(R.string.notification_scheduled_scan_safe)
					);
				} else {
					ScanUtils.showNotification(ScanAllService.this, 
							10003,
							getResources().getString(R.string.notification_scheduled_scan),
							getResources().getString(R.string.notification_scheduled_scan_in_danger),
							getResources().getString(R.string.notification_scheduled_scan_in_danger)
					);
				}
			} else if (!ScanResultActivity.resumed) {
				
				if (status.statusText.equals(getResources().getString(R.string.safe))) {
					ScanUtils.showNotification(ScanAllService.this,
							10008,
							getResources().getString(R.string.notification_background_scan_completed),
							getResources().getString(R.string.notification_scheduled_scan_safe),
							getResources().getString(R.string.notification_scheduled_scan_safe)
					);
				} else {
					ScanUtils.showNotification(ScanAllService.this, 
							10008,
							getResources().getString(R.string.notification_background_scan_completed),
							getResources().getString(R.string.notification_scheduled_scan_in_danger),
							getResources().getString(R.string.notification_scheduled_scan_in_danger)
					);
				}
			}
			
			// Cleared before SCAN_FINISH is broadcast, so a receiver that checks running sees the
			// scan as over.
			running = false;
			
			Intent intent = new Intent();
			intent.setAction("com.dalbefen.privacyshield.intent.action.SCAN_FINISH");
			sendBroadcast(intent);
			
			// The event is recorded before stopSelf, whose onDestroy saves the cached items.
			ScanUtils.recordScanEvent(ScanAllService.this);
			stopSelf();
		}
	}
}
