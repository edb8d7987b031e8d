package com.dalbefen.security.callback;

import com.dalbefen.core.AppInfo;

/**
 * An item for the scan process
 * 
 */
public final class ScanItem {

	public AppInfo appInfo;

	public boolean installScan = false;

	/**
	 * installScan is always set by this constructor, so its false default has no effect here.
	 */
	public ScanItem(AppInfo appInfo, boolean installScan) {
		super();
		this.appInfo = appInfo;
		this.installScan = installScan;
	}

}
