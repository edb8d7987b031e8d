package com.dalbefen.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.notify.ThreatNotifier;
import com.dalbefen.security.service.ScanInstallService;

public class PackageReceiver extends BroadcastReceiver {

	// Handler
	Handler handler = new Handler();

	public PackageReceiver() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {

		try {
			if (context == null || intent == null
					|| intent.getDataString() == null
					|| intent.getAction() == null
					|| !intent.getDataString().startsWith("package:"))
				return;

			final String action = intent.getAction();
			// Drops the 8-character "package:" prefix, e.g. "package:a.b" gives "a.b".
			final String packageName = intent.getDataString()
					.substring(8);

			/*
			 * Stop execution in case this is the own package
			 */
			if (context.getPackageName().equals(packageName)) {
				return;
			}

			/*
			 * If package was removed, record its threat and drop its report in
			 * background
			 */
			if (action.equals("android.intent.action.PACKAGE_REMOVED")) {
				// Database work runs off the main thread, where onReceive is called.
				Thread background = new Thread(new Runnable() {

					public void run() {
						/*
						 * Schedule the scan alarm
						 */
						ScanUtils.scheduleScanAlarm(context);

						/*
						 * Skip removal in case of missing package-name
						 */
						if (ScanUtils.isEmpty(packageName)) {
							return;
						}

						SecurityDatabase database = SecurityDatabase
								.getInstance(context);
						ScanSettings item = database.getReport(packageName);

						// Only reports with a package name and a positive score are recorded and
						// deleted. For score 1 to 9, recordRemovedEvent writes no event, but
						// the report is still deleted.
						if (!item.packageName.isEmpty()
								&& item.score > 0) {
							ThreatNotifier
									.recordRemovedEvent(
											context,
											item);

							database.deleteReport(packageName);
						}
					}

				});
				// immediately start the thread in background
				background.start();

			}
			/*
			 * If package was added/installed successfully, perform a background
			 * scan for this package
			 */
			if (action.equals("android.intent.action.PACKAGE_ADDED")
					|| action.equals("android.intent.action.PACKAGE_REPLACED")
					|| action.equals(Intent.ACTION_PACKAGE_INSTALL)) {
				// PACKAGE_REPLACED starts a scan too. An action matches at most one of the two
				// blocks.
				Thread background = new Thread(new Runnable() {

					public void run() {
						if (ScanUtils
								.isInstallationScanEnabled(context)) {
							// Call scan service
							Intent callIntent = new Intent(context,
									ScanInstallService.class);
							callIntent.putExtra("EXTRA_PACKAGENAME",
									packageName);
							context.startService(callIntent);

							/*
							 * Schedule the scan alarm
							 */
							ScanUtils.scheduleScanAlarm(context);
						}
					}

				});
				// immediately start the thread in background
				background.start();
			}
		} catch (Exception e) {
			// Any exception is only logged, and the broadcast then ends with no further action.
			e.printStackTrace();
		}

	}
}
