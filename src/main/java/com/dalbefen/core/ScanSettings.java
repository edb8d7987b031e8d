package com.dalbefen.core;

import java.util.Arrays;
import java.util.List;

public final class ScanSettings {
	public String packageName = "";
	public String appName = "";
	public String versionName = "";
	public String sourceDir = "";
	public String installTime = "0000-00-00 00:00:00";
	public String scanTime = "0000-00-00 00:00:00";
	public int level = 0;
	public int type = 1;
	public int status = 0;
	public String threatCodes;
	public String category;
	public int score = 0;
	private List<String> threatCodeList;

	/**
	 * Throws NumberFormatException for null or non-numeric text, and score keeps its old
	 * value.
	 */
	public final void setScore(String score) {
		this.score = Integer.parseInt(score);
	}

	public final void setThreatCodes(String codes) {
		if(codes==null)codes="";
		this.threatCodes = codes;
		// null is treated as "", which splits into a one-element list holding an empty code. The
		// list is fixed-size.
		this.threatCodeList = Arrays.asList(codes.split(","));
	}
}
