/*
 * Keeps scan-related settings in static fields. The setters write them to the default
 * SharedPreferences through EditorCompat and then update the cache. Only the last scan vdb version
 * is ever read back from preferences; the path getters return in-memory values, which are null
 * until set during this process.
 */
package com.dalbefen.core;

import android.content.Context;
import android.preference.PreferenceManager;

/*
VdbPreferences is a class which allows to store and retrieve the current vdb version and its path
*/
public final class VdbPreferences {
	private static int lastScanVdbVersion = 0;
	private static String currentVdbPath;
	private static String cachePath;
	private static int scanFlag = 0;
	private static int workerCount = 1;
	private static int maxRetries = 10;

	public static int getLastScanVdbVersion(Context context) {
		// A value of 0 doubles as "not loaded", so a stored 0 is reread on every call; a null
		// context returns the cache as is.
		if (context == null || lastScanVdbVersion != 0) {
			return lastScanVdbVersion;
		} else {
			lastScanVdbVersion = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("LAST_SCAN_VDB_VERSION", 0);
			return lastScanVdbVersion;
		}
	}

	public static int getWorkerCount() {
		return workerCount;
	}

	/**
	 * Never reads "CURRENT_VDB_PATH" back from preferences, so a new process sees null until
	 * setCurrentVdbPath runs.
	 */
	public static String getCurrentVdbPath() {
		return currentVdbPath;
	}

	/**
	 * The cache is updated after the write is handed off, and with apply the write to disk may
	 * finish later.
	 */
	public static void setLastScanVdbVersion(Context context, int version) {
		EditorCompat.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putInt("LAST_SCAN_VDB_VERSION",version));
		lastScanVdbVersion = version;
	}

	public static void setCurrentVdbPath(Context context, String path) {
		EditorCompat.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("CURRENT_VDB_PATH", path));
		currentVdbPath = path;
	}

	public static String getCachePath() {
		return cachePath;
	}

	public static void setCachePath(Context context, String path) {
		EditorCompat.applyOrCommit(PreferenceManager.getDefaultSharedPreferences(context)
				.edit().putString("CACHE_PATH", path));
		cachePath = path;
	}

	/**
	 * Restores the starting value of 1; nothing here raises it.
	 */
	public static void resetWorkerCount() {
		workerCount = 1;
	}
}
