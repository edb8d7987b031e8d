/*
 * Turns one ScanSettings scan entry into display values for a threat: a label and level from its
 * category and score, an icon plus package, version and date strings, and a bulleted description
 * built from its threat codes. Entries of type 3, or of type 2 whose packageName is an absolute
 * path, are treated as files; all others are looked up as installed packages. When that lookup
 * fails, the constructor also records a removed event and deletes the entry's report from the
 * database, then falls back to the default icon.
 */
package com.dalbefen.privacyshield;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.notify.ThreatNotifier;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class ThreatInfo {
	private Context context;
    Drawable icon;
    String label ;

    // adware 101;malware 100;suspected 102
    int level;
    String description;
    String packageInfo;
    String versionInfo;
    String installDate;
    String sourceDir;
    String appName;
    String packageName;
    ScanSettings entry;
    int type;
    ThreatInfo(Context mContext,ScanSettings entry) {
    	context = mContext;
    	this.entry = entry;
    	// Example: a null category with score 15 gives the virus label and level 100; score 10
    	// gives the potential-issue label and level 102.
    	int level = 102;
		String mLabel = null;
		// The Adware check comes first, so adware with score 12 still gets level 101. A score
		// below 10 keeps level 102 with a null label.
		if(entry.category!=null && ( entry.category.equals("Adware"))){
			mLabel = mContext.getResources().getString(R.string.adware);
			level = 101;
		}else if(entry.score > 10){
			mLabel = mContext.getResources().getString(R.string.virus);
			level = 100;
		}else if(entry.score == 10){
			mLabel =  mContext.getResources().getString(R.string.potential_issue);
			level = 102;
		}
		label = mLabel;
		this.level = level;
		// type 3 is a file, type 2 with an absolute path is a program file
		if(entry.type == 3 || 
				(entry.type == 2 && entry.packageName.startsWith(File.separator))){
			try {
				if(entry.type == 3){
					icon = mContext.getResources().getDrawable(R.drawable.ic_sdcard_file);
				}else{
					icon = mContext.getResources().getDrawable(R.drawable.ic_default_app);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			packageInfo = entry.packageName;
			versionInfo = "";
			try {
				// For files the install time is shown as a last-modified date; a failure here is
				// printed and leaves installDate null.
				installDate = String.format(mContext.getResources().getString(R.string.last_modified_date),entry.installTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			ApplicationInfo info = null;
			try {
				info = mContext.getPackageManager().getApplicationInfo(entry.packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// The package is no longer installed, so its report is dropped here; the object is
				// still fully built, with the default icon.
				ThreatNotifier.recordRemovedEvent(mContext, entry);
				SecurityDatabase.getInstance(mContext).deleteReport(entry.packageName);
			}
			if(info != null){
				icon = info.loadIcon(mContext.getPackageManager());
			}else{
				try {
					icon = mContext.getResources().getDrawable(R.drawable.ic_default_app);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			packageInfo = String.format(mContext.getResources().getString(R.string.package_info),entry.packageName);
			versionInfo = String.format(mContext.getResources().getString(R.string.version_info),entry.versionName);
			installDate = String.format(mContext.getResources().getString(R.string.install_date),entry.installTime);
		}
		entry.packageName.contains("virus");
		sourceDir = entry.sourceDir;
		appName = entry.appName;
		packageName = entry.packageName;
		
		// Must run after level is set, because empty or NA threat codes choose between the two
		// generic texts by level.
		buildDescription(entry.threatCodes);
		type = entry.type;
    }
	private void buildDescription(String threatCodes) {
		if(threatCodes==null || threatCodes.isEmpty() ||threatCodes.equals(context.getResources().getString(R.string.na))){
			if(level == 102){
				description = "- " + context.getResources().getString(R.string.pua_desc);
			}else{
				description = "- " + context.getResources().getString(R.string.general_malicious_behavior);
			}
			return;
		}
		description = "";
		String[] instructions = threatCodes.split(",");
		List<String> instructionList = Arrays.asList(instructions);
		// Example: codes "A,B" give "- " plus A's description, a newline, then "- " plus B's
		// description, with no newline after the last entry.
		for(int i = 0; i < instructionList.size(); i ++){
			String mInstruction = instructionList.get(i);
			description += "- " + ScanUtils.getThreatDescription(context, mInstruction);
			if(i!= instructionList.size()-1){
				description +="\n";
			}
		}
		
	}
}
