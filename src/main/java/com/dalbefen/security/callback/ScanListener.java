package com.dalbefen.security.callback;

import com.dalbefen.core.ScanSettings;

/**
 * Scan listener interface
 * 
 */
public interface ScanListener {

	/**
	 * Memory boost started
	 */
	void onBoostBegin();

	/**
	 * Scan preparation: listing storage files
	 */
	void onScanInitStorage();

	/**
	 * Scan preparation started
	 */
	void onScanInitBegin();

	/**
	 * Scan preparation: updating the virus definitions
	 */
	void onScanInitDefinitions();

	/**
	 * Scan preparation: listing system files
	 */
	void onScanInitSystem();

	/**
	 * Scan process finished
	 */
	void onScanFinished();

	/**
	 * Scan preparation: listing apps
	 */
	void onScanInitApps();

	/**
	 * When the scan of an item begins
	 * 
	 * @param item
	 *            the item
	 */
	void onItemScanBegin(ScanItem item);

	/**
	 * When the install scan of an item begins
	 * 
	 * @param item
	 *            the item
	 */
	void onInstallScanBegin(ScanItem item);

	/**
	 * When the install scan of an item has its result
	 * 
	 * @param item
	 *            the result item
	 * @param report
	 *            the scan result
	 */
	void onInstallScanResult(ScanItem item, ScanSettings report);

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
	 * Scan preparation finished
	 * 
	 * @param total
	 *            the number of items to scan
	 */
	void onScanInitEnd(int total);

	/**
	 * Memory boost finished
	 */
	void onBoostEnd();

}
