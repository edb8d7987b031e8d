package com.dalbefen.core;

import java.util.Arrays;
import java.util.List;

public final class ScanSettings {
	public String virusName = "";
	public String virusPath = "";
	public String signature = "";
	public String description = "";
	public String createTime = "0000-00-00 00:00:00";
	public String updateTime = "0000-00-00 00:00:00";
	public int level = 0;
	public int type = 1;
	public int status = 0;
	public String packageNames;
	public String scanTarget;
	public int scanCount = 0;
	private List<String> packageList;

	/**
	 * Throws NumberFormatException for null or non-numeric text, and scanCount keeps its old
	 * value.
	 */
	public final void setScanCount(String count) {
		this.scanCount = Integer.parseInt(count);
	}

	public final void setPackageNames(String packNames) {
		if(packNames==null)packNames="";
		this.packageNames = packNames;
		// null is treated as "", which splits into a one-element list holding an empty name. The
		// list is fixed-size.
		this.packageList = Arrays.asList(packNames.split(","));
	}
}
