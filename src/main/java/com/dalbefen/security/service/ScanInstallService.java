/*
 * Scans one package named in the start intent and reports the verdict as a notification. onCreate
 * gets the engine and, if it initialized, creates the ScanInstallListener. onStartCommand acquires
 * the engine, submits one PackageScanTask carrying the listener and a ScanCallback, then releases
 * the engine. Only the listener's two install callbacks do any work. onInstallScanBegin posts a
 * "scanning" notification, and onInstallScanResult picks a verdict, may open the result screen,
 * and stops the service.
 */
package com.dalbefen.security.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dalbefen.core.AppInfo;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.privacyshield.R;
import com.dalbefen.privacyshield.ScanResultActivity;
import com.dalbefen.security.callback.ScanItem;
import com.dalbefen.security.callback.ScanListener;
import com.dalbefen.security.notify.ScanUtils;
import com.garletor.sdk.ScanCallback;
import com.garletor.sdk.TaskQueue;
import com.garletor.sdk.VirusScanner;

public class ScanInstallService extends Service {
	/**
	 * Null when engine init failed in onCreate; onStartCommand passes it to the task unchanged.
	 */
	private ScanListener listener;
	private VirusScanner engine;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		ScanUtils.refreshVirusDefinitions(ScanInstallService.this);
		engine = VirusScanner.getInstance(this);
		// With a nonzero initError the service stops and the listener stays null.
		if (engine.initError != 0)
			stopSelf();
		else
			listener = new ScanInstallListener();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		try {
			// If the intent has no extras bundle, the call throws and the catch stops the service.
			// A bundle without the package name also stops it.
			String packageName = intent.getExtras().getString("EXTRA_PACKAGENAME");
			if (packageName != null) {
				VirusScanner scanEngine = engine;
				ScanListener scanListener = this.listener;
				ScanSettings[] results = {null};
				AppInfo appInfo = new AppInfo(scanEngine.context, packageName, -1);
				ScanItem item = new ScanItem(appInfo, true);
				// A failed engine initialization sets initError to 1, which makes the next
				// onCreate stop at once; this service stops too, as no result will come.
				if (scanEngine.acquire(null, 0) != 0) {
					scanEngine.initError = 1;
					stopSelf();
				} else {
					// Queue a single install scan for this package, then the release behind it
					scanEngine.taskQueue.submit(new TaskQueue.PackageScanTask(3, item, scanListener,
							new ScanCallback(scanEngine, results, packageName, scanListener, item)));
					scanEngine.release();
				}
			} else {
				stopSelf();
			}
		} catch (Exception ex) {
			stopSelf();
		}

		// Not sticky: after the process is killed, the service is not recreated to redeliver a
		// command.
		return Service.START_NOT_STICKY;

	}

	/**
	 * Only the two install-scan callbacks act; all other callbacks are empty.
	 */
	public final class ScanInstallListener implements ScanListener {
		@Override
		public final void onBoostBegin() {
		}

		@Override
		public final void onScanInitEnd(int total) {
		}

		@Override
		public final void onItemScanBegin(ScanItem item) {
		}

		@Override
		public final void onItemResult(ScanItem item, ScanSettings result) {
		}

		@Override
		public final void onBoostEnd() {
		}

		@Override
		public final void onInstallScanBegin(ScanItem item) {
			// Stealth mode suppresses this notification. It shares id 10002 with the verdict
			// notification that follows.
			if (!ScanUtils.isStealthScanEnabled(ScanInstallService.this)) {
				ScanUtils.showNotification(
						ScanInstallService.this,
						10002,
						getResources().getString(R.string.app_name),
						String.format(
								getResources().getString(R.string.notification_ticker_scanning_app),
								item.appInfo.label
						),
						String.format(
								getResources().getString(R.string.notification_ticker_scanning_app),
								item.appInfo.label
						)
				);
			}
		}

		@Override
		public final void onInstallScanResult(ScanItem item, ScanSettings result) {
			// First match wins. Stealth mode shows nothing. Score 0 is safe. Status 1 is "ignored"
			// whatever the score. Score 10 is PUA with the heuristic engine on and safe otherwise.
			// Any other score is a virus. For example, score 10 with status 1 gives "ignored", not
			// PUA.
			if (ScanUtils.isStealthScanEnabled(ScanInstallService.this)) {
				if (result.score > 0)
					;
			} else if (result.score == 0) {
				ScanUtils.showNotification(ScanInstallService.this, 
						10002,
						getResources().getString(R.string.app_name),
						String.format(
								getResources().getString(R.string.notification_app_is_safe),
								item.appInfo.label
						),
						String.format(
								getResources().getString(R.string.notification_app_is_safe),
								item.appInfo.label
						)
				);
			} else if (result.status == 1) {
				ScanUtils.showNotification(
						ScanInstallService.this,
						10002,
						getResources().getString(R.string.app_name),
						String.format(
								getResources().getString(R.string.notification_app_is_ignored),
								item.appInfo.label
						),
						String.format(
								getResources().getString(R.string.notification_app_is_ignored),
								item.appInfo.label
						)
				);
			} else if (result.score == 10) {
				if (ScanUtils.isHeuristicEngineEnabled(ScanInstallService.this)) {
					ScanUtils.showNotification(
							ScanInstallService.this,
							10002,
							getResources().getString(R.string.app_name),
							String.format(
									getResources().getString(R.string.notification_app_is_pua),
									item.appInfo.label
							),
							String.format(
									getResources().getString(R.string.notification_app_is_pua),
									item.appInfo.label
							)
					);
				} else {
					ScanUtils.showNotification(
						ScanInstallService.this,
						10002,
						getResources().getString(R.string.app_name),
						String.format(
								getResources().getString(R.string.notification_app_is_safe),
								item.appInfo.label
						),
						String.format(
								getResources().getString(R.string.notification_app_is_safe),
								item.appInfo.label
						)
					);
				}
			} else {
				ScanUtils.showNotification(
						ScanInstallService.this,
						10002,
						getResources().getString(R.string.app_name),
						String.format(
								getResources().getString(R.string.notification_app_is_virus),
								item.appInfo.label
						),
						String.format(
								getResources().getString(R.string.notification_app_is_virus),
								item.appInfo.label
						)
				);
								
				if (ScanUtils.isOngoingNotificationEnabled(ScanInstallService.this))
					ScanUtils.showAlertNotification(
							ScanInstallService.this,
							getResources().getString(R.string.in_danger),
							getResources().getString(R.string.virus_found)
					);

				// Only the virus branch opens ScanResultActivity, passing the package name.
				// NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
				// removes activities above an existing instance.
				Intent in = new Intent();
				in.setClass(ScanInstallService.this, ScanResultActivity.class);
				in.setAction("ScanInstalledFoundVirusLaunchDashboard");
				in.putExtra("EXTRA_PACKAGENAME", result.packageName);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(in);
			}

			// Every path, stealth included, stops the service after its one result.
			stopSelf();
		}

		@Override
		public final void onScanInitBegin() {
		}

		@Override
		public final void onScanInitDefinitions() {
		}

		@Override
		public final void onScanInitSystem() {
		}

		@Override
		public final void onScanInitApps() {
		}

		@Override
		public final void onScanInitStorage() {
		}

		@Override
		public final void onScanFinished() {
		}
	}
}
