package com.dalbefen.security;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;

import com.facebook.ads.NativeAdsManager;
import com.dalbefen.core.EditorCompat;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.privacyshield.PrivacyHelper;
import com.dalbefen.privacyshield.ScanLimits;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WAApplication extends Application {

	/**
	 * Static package names list
	 */
	public static List<String> packageNames = new ArrayList<String>();
	/**
	 * Set once the user has boosted the memory
	 */
	public static boolean boosted = false;

	private static WAApplication instance;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Return static instance for this application
	 * 
	 * @return the instance reference
	 */
	public static WAApplication getInstance() {
		return instance;
	}

	/**
	 * Provide a centralised storage of scanned apps mapped by
	 * package-name
	 * 
	 */
	private HashMap<String, ScanSettings> itemsByPackage = null;

	/**
	 * Builds the map once, keyed by packageName, from all stored reports. The map is assigned before
	 * the read, so a failed read leaves it empty or partly filled and it is not reloaded until
	 * clearCache runs.
	 */
	private synchronized void loadCache() {
		if (itemsByPackage == null) {
			itemsByPackage = new HashMap<String, ScanSettings>();
			SecurityDatabase database = SecurityDatabase
					.getInstance(getApplicationContext());
			try {
				List<ScanSettings> allVirusReports = database.listAllReports();
				if (allVirusReports != null)
					for (ScanSettings item : allVirusReports) {
						// Two reports with the same packageName keep only the later one.
						itemsByPackage.put(item.packageName, item);
					}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public final synchronized ScanSettings getItem(String packageName) {
		if (itemsByPackage == null) {
			loadCache();
		}
		// Returns null when no report is stored under this key.
		return itemsByPackage.get(packageName);
	}

	public final synchronized void putItem(ScanSettings item) {
		if (itemsByPackage == null) {
			loadCache();
		}
		if (itemsByPackage != null)
			itemsByPackage.put(item.packageName, item);
	}

	public final synchronized ScanSettings removeItem(String packageName) {
		if (itemsByPackage == null) {
			loadCache();
		}
		return itemsByPackage.remove(packageName);
	}

	public final synchronized List<ScanSettings> getAllItems() {
		if (itemsByPackage == null) {
			loadCache();
		}

		// A new list is returned, so callers can change it without touching the cache.
		List<ScanSettings> allItems = new ArrayList<ScanSettings>();

		for (Map.Entry<String, ScanSettings> item : itemsByPackage.entrySet()) {
			allItems.add(item.getValue());
		}

		return allItems;
	}

	public final synchronized void clearCache() {
		if (itemsByPackage != null) {
			itemsByPackage.clear();
			// Setting the map to null makes the next accessor reload it from the database.
			itemsByPackage = null;
		}
	}

	@Override
	public void onCreate() {
		// Load AsyncTask early on pre-Honeycomb devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			try {
				// Forces AsyncTask's static initialisation to run here on the main thread.
				Class.forName("android.os.AsyncTask");

			} catch (Throwable ignore) {
				// ignored
			}
		}

		super.onCreate();

		// getInstance returns null until this line has run.
		instance = this;

		/*
		 * Update app version parameter
		 */
		EditorCompat.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).edit()
				.putString("app_version_preference",
						ScanUtils.getVersionName(getApplicationContext())));

		// boostCard stays null until onCreate runs.
		boostCard= new ScanLimits();

		// The ad manager is made and loaded once here; the screens take this one.
		adsManager = new NativeAdsManager();
		adsManager.loadAds();
	}

	public ScanLimits boostCard;

	public PrivacyHelper privacyHelper = new PrivacyHelper();

	/**
	 * Facebook NativeAdsManager
	 */
	public NativeAdsManager adsManager;

}
