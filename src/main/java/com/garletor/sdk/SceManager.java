/*
 * Owns the one native engine instance shared by scan tasks and keeps it alive with a reference
 * count. The first acquire may refresh the definitions, then creates and initialises the engine.
 * exec runs the engine on one path, and the last release frees it. All three methods are
 * synchronized on the singleton, so calls into the engine never overlap.
 */
package com.garletor.sdk;

import android.content.Context;

import com.dalbefen.core.ScanSettings;
import com.dalbefen.core.VdbPreferences;
import com.dalbefen.security.database.SecurityDatabase;
import com.dalbefen.security.notify.ScanUtils;

public class SceManager {
    private Context context;
    private SCENative sce = null;
    boolean initFailed = false;
    private int defVersion = 0;
    /**
     * A static count of outstanding acquires; the engine is created at 1 and freed when the count
     * returns to 0.
     */
    private static int refCount = 0;	
    private static SceManager instance;

    private SceManager(Context context) {
        this.context = context;
        refCount = 0;
    }

    public static SceManager getInstance(Context context) {
        if (instance == null) {
            // 没有实例时进行加锁,保证线程安全
            synchronized (SceManager.class) {
                if (instance == null) {
                    instance = new SceManager(context);
                }
            }
        }
        return instance;
    }
    
    public final synchronized ScanSettings exec(String targetPath) {
    	String[] resultStrings = null;
    	ScanSettings settings = new ScanSettings();
    	if (sce != null) {
    		resultStrings = sce.sceExec(targetPath);
    		// Entries 1 to 3 of the engine's array fill score, category and threat codes, and
    		// entry 0 is not read. No engine, a null array or a shorter array yields default
    		// settings.
    		if (resultStrings != null && resultStrings.length >= 4) {
    			settings.setScore(resultStrings[1]);
    			settings.category = resultStrings[2];
    			settings.setThreatCodes(resultStrings[3]);
    		}
    	}
        return settings;
    }

    public final synchronized void acquire() {
        refCount++;
        // Only the first holder creates the engine. Later acquires reuse it and keep the first
        // initFailed result.
        if (refCount == 1) {
        	initFailed = false;

            boolean superiorMode = ScanUtils.isSuperiorProtectionEnabled(context);
                if (superiorMode) {
                    if (ScanUtils.isWifiConnected(context)) {
                        int lastVdbVersion = VdbPreferences.getLastScanVdbVersion(context);
                        // 更新病毒库
                        ScanUtils.updateVirusDefinitions(context);
                    	
                        int currentVdbVersion = VdbPreferences.getLastScanVdbVersion(context);
                        // Unhandled reports are deleted only when the update raised the recorded
                        // definitions version, for example from 5 to 6.
                        if (currentVdbVersion > lastVdbVersion) {
                        	SecurityDatabase.getInstance(context).deleteUnhandledReports();
                        }
                    }
            }

            // create new sce instance
            sce = new SCENative();

            int version = SCENative.sceGetDefVersion(VdbPreferences.getCurrentVdbPath());
           
            // init sdk
            defVersion = version;
            // A non-zero return from sceInit marks failure, but the engine object is kept, so the
            // last release still frees it.
            if (sce.sceInit(VdbPreferences.getCurrentVdbPath(), VdbPreferences.getCachePath()) != 0) {	
            	initFailed = true;
            }
            	           
        }
    }

    public final synchronized void release() {
        refCount--;
        if (refCount <= 0) {
            // The count is reset to zero even when no engine is held, so a release without an
            // acquire leaves it at zero.
            refCount = 0;
        	if (sce != null) {
	            sce.sceRelease();
	            sce = null;
	            initFailed = false;
        	}
        }
    }    
}
