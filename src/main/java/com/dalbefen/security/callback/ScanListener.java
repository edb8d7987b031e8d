package com.dalbefen.security.callback;

import com.dalbefen.core.ScanSettings;

/**
 * Scan listener interface
 * 
 */
public interface ScanListener {

	/**
	 * Scan process started
	 */
	void onScanStarted();

	/**
	 * Scan process is completed
	 */
	void onScanComplete();

	/**
	 * Scan process cancellation action
	 */
	void onScanCancelled();

	/**
	 * Scan process pause action
	 */
	void onScanPaused();

	/**
	 * Scan process resume action
	 */
	void onScanResumed();

	/**
	 * Scan process reset action
	 */
	void onScanReset();

	/**
	 * Scan process failure
	 */
	void onScanError();

	/**
	 * When scan item is found
	 * 
	 * @param item
	 *            the item
	 */
	void onItemFound(ScanItem item);

	/**
	 * When scan item was removed
	 * 
	 * @param item
	 *            the removed item
	 */
	void onItemRemoved(ScanItem item);

	/**
	 * When scan item was updated
	 * 
	 * @param item
	 *            the result item
	 * @param report
	 *            the scan result
	 */
	void onItemUpdated(ScanItem item, ScanSettings report);

	/**
	 * When scan item was scanned
	 * 
	 * @param item
	 *            the result item
	 * @param report
	 *            the scan result
	 */
	void onItemResult(ScanItem item, ScanSettings report);

	/**
	 * When scan progress results updated
	 * 
	 * @param progress
	 *            the scan progress
	 */
	void onProgress(int progress);

	/**
	 * Scan process finished action
	 */
	void onScanFinished();

}
