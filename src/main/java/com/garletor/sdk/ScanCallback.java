/*
 * Handles the result of one scan task for a single package. It stores the result in a one-slot
 * array the caller reads. It copies the status previously recorded for that package onto the
 * result, then saves the result to the app's item cache and the report store. Last, it notifies
 * the listener as an install scan result. Any exception is printed and swallowed.
 */
package com.garletor.sdk;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.callback.ScanItem;
import com.dalbefen.security.callback.ScanListener;
import com.garletor.sdk.TaskQueue.Task;

public final class ScanCallback implements Task.Callback<ScanSettings> {
	final VirusScanner scanner;
	final ScanSettings[] results;
	final String packageName;
	final ScanListener listener;
	final ScanItem item;
	
	public ScanCallback(final VirusScanner scanner, final ScanSettings[] results, 
			final String packageName, final ScanListener listener, final ScanItem item) {
		this.scanner = scanner;
		this.results = results;
		this.packageName = packageName;
		this.listener = listener;
		this.item = item;
	}
	
	@Override
	public void onResult(final ScanSettings result) {
		try {
			// The slot is set even for a null result, so the caller sees null when nothing was
			// scanned.
			results[0] = result;
			
			if (result != null && scanner.app != null && scanner.store != null) {
    			// Get original status
    			int previousStatus = 0;
    			ScanSettings temp = scanner.app.getItem(packageName);
    			if (temp != null) {
    				previousStatus = temp.status;
    			}
    			
    			// update status
    			ScanSettings finalResult = result;
    			// This overwrites the status on the engine's own result object with the stored
    			// status, or with 0 when the package has no earlier entry. A rescan therefore
    			// keeps the status the package had before.
    			finalResult.status = previousStatus;

                scanner.app.putItem(finalResult);
                scanner.store.insertReport(finalResult);
            }

			// post update
            if (result != null && listener != null) {
				listener.onInstallScanResult(item, result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
