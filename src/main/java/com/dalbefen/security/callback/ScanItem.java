package com.dalbefen.security.callback;

import com.dalbefen.core.AppInfo;

/**
 * An item for the scan process
 * 
 */
public final class ScanItem {

	public AppInfo appInfo;

	public boolean flagged = false;

	/**
	 * flagged is always set by this constructor, so its false default has no effect here.
	 */
	public ScanItem(AppInfo appInfo, boolean flagged) {
		super();
		this.appInfo = appInfo;
		this.flagged = flagged;
	}

}
