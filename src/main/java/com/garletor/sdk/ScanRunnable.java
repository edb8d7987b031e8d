/*
 * Runs a full device scan on one thread and reports each phase to an optional listener. It first
 * counts the work: installed packages other than this app, system binaries, and every file under
 * the external storage roots, collected into the scanner's shared lists. With a non-zero count it
 * boosts memory if that has not yet been done, then starts the engine through scanner.acquire. It
 * then scans system packages, system files, user packages and storage files in that order, and
 * each call blocks until its result arrives. Finally it queues a release.
 */
package com.garletor.sdk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.dalbefen.core.AppInfo;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.callback.ScanListener;
import com.dalbefen.security.notify.ScanUtils;

import java.io.File;
import java.util.List;

public final class ScanRunnable implements Runnable {
	final ScanListener listener;
	final VirusScanner scanner;
	final boolean scanUserApps;
	final boolean scanSystem;
	final boolean scanFiles;		

	// scan task worker, holds a reference to the outer VirusScanner
	public ScanRunnable(final VirusScanner outerScanner, 
			final ScanListener listener, 
			final boolean scanSystem, boolean scanFiles) {
		this.scanner = outerScanner;
		this.listener = listener;
		// User apps are always counted and scanned, because the constructor takes no flag for
		// them.
		this.scanUserApps = true;
		this.scanSystem = scanSystem;
		this.scanFiles = scanFiles;
	}

	@Override
	public final void run() {				
		if (listener != null) {
			// notify the start of the scan preparation
			listener.onScanInitBegin();
			try {
				// The pause happens only when a listener is present; an interruption is printed
				// and the scan carries on.
				Thread.sleep(1000);	
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (listener != null) {
			listener.onScanInitApps();
		}
		
		
		// get all installed package info         		
		List<PackageInfo> packages			= ScanUtils.getInstalledPackages(scanner.context);		
		
		// No installed packages: signal the end and skip counting, init and scanning.
		if (packages == null || packages.size() <= 0) {
			// no packages, the scan is finished
			if (listener != null) {
				// end
            	listener.onScanFinished();
            }
        } else {
        	int tasksCount = 0;
        	int status = 0;

        	// step 1: Calculate the tasks count for scanning -- install or system app
	        for (int i = 0; i < packages.size(); i++) {
	        	// Counting classifies by AppInfo.flags: 1 counts as a user app and 2 as a system
	        	// app, and any other value adds nothing.
	        	AppInfo item = new AppInfo(scanner.context, packages.get(i));    					
	        	
	        	// This app's own package is skipped here and in both scan passes, so the count and
	        	// the scans agree on it.
	        	if (item.packageName.equals(scanner.context.getPackageName())) {
	        		continue;
	        	}

	        	switch (item.flags) {
        			case 1: // user apps
        				if (scanUserApps) {
            				tasksCount++;
            			}
        				break;
        				
        			case 2: // system apps
    					// Disabled system packages are neither counted here nor scanned later.
    					if (scanSystem && !ScanUtils.isPackageNotEnabled(scanner.context, item.packageName)) {
	    					tasksCount++;
	        			}
    					break;
			    }			        	
			}
	        
		    // System Files
	        scanner.systemFiles.clear();
		    if (scanSystem) {
		    	if (listener != null) {
		    		// 当前步骤为系统软件，指示更新状态
	    			listener.onScanInitSystem();
		    	}

		    	scanner.systemFiles.addAll(ScanUtils.listSystemBinaryFiles());
		    	// For example, 40 user apps plus 300 system binaries give 340 before storage files
		    	// are added.
		    	tasksCount += scanner.systemFiles.size();
    				
    			try {
    				Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    		}	            
	        
	        // User Files
	        scanner.files.clear();
	        if (scanFiles) {
	        	if (listener != null) {
					// 当前步骤为用户文件，指示更新状态
	        		listener.onScanInitStorage();
				}
	        	
				for(String parent : ScanUtils.getExternalStorageRoots()) {			
					// collectFiles walks each root recursively and appends every non-directory
					// entry to scanner.files.
					scanner.collectFiles(new File(parent));
				}		            	
				
				tasksCount += scanner.files.size();
	        }
	        
	        // Nothing to scan: a total of 0 and the end, without initialising the engine.
	        if (tasksCount == 0) {
    			if (listener != null) {
    				listener.onScanInitEnd(tasksCount);
    				// end
                	listener.onScanFinished();
                }                	
    		}
    		else
    		{
    			// Step2: Boost memory
    			if (listener != null && !WAApplication.boosted) {
    				// notify the boost operation
    				ScanUtils.boostMemory(scanner.context, listener);
    			}
    			
    			// Step3: initialize the scanner
    			boolean superior = ScanUtils.isSuperiorProtectionEnabled(scanner.context);
    			// Only the definitions phase is announced here; SceManager.acquire checks the same
    			// setting again to decide on an update.
    			if (superior) {
    				if (listener != null) {
						listener.onScanInitDefinitions();
					}
    			}

    			// Blocks until the queued init task has run; that task's callback reports
    			// onScanInitEnd with tasksCount.
    			status = scanner.acquire(listener, tasksCount);
    			// A non-zero status records the failed start and skips both scanning and the final
    			// release.
    			if (0 != status) {
    				scanner.initError = 1;
    			} 
    			else 
    			{
    				// Step4: perform scan operation
        			for(int i = 0; i < packages.size(); i++)
        			{
        				// The first pass scans only system packages and skips user packages, so
        				// system work runs before any user app.
        				String packageName = packages.get(i).packageName;
        				
        				// skip our own package
        				if (packageName.equals(scanner.context.getPackageName())) {
			        		continue;
			        	}

        				int appType = 0;
        				// The scan passes classify by the FLAG_SYSTEM bit of ApplicationInfo
        				// rather than by AppInfo.flags.
        				if (((packages.get(i)).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {	
		        			appType = 2; // system
		        		}
		        		else {
		        			appType = 1;
		        		}
        				
	        			// Priority Scan, Scan User VS System		        			
	        			switch(appType)
	        			{
		        			case 2: // system first
		        				if (scanSystem && !ScanUtils
		        						.isPackageNotEnabled(scanner.context, packageName)) {         							
		        					scanner.scanFile(packageName, appType, listener);
		        				}
	        					break;
	
		        			default :
		        				continue;
		        		}
	        		}		
	                
	                if (scanSystem) {
    		            try {
    						for (File file : scanner.systemFiles) {
    							// Type 2 is passed for system binaries. An exception stops the
    							// rest of this list but not the later passes.
    							scanner.scanFile(file.getAbsolutePath(), 2, listener);
    						}
    					} catch (Exception e1) {
    						e1.printStackTrace();
    					}
	                }
	                
		            
		            // The second package pass scans only user apps, with type 1.
		            for(int i = 0; i < packages.size(); i++) {
		            	String packageName = packages.get(i).packageName;
		            	
		            	if (packageName.equals(scanner.context.getPackageName())) {
			        		continue;
			        	}
		            	
		            	int appType = 0;
		            	if (((packages.get(i)).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {	
		        			appType = 2; // system
		        		}
		        		else {
		        			appType = 1;
		        		}
		            	
		            	switch(appType)
    		            {
    			            case 1:
    			            	if (scanUserApps) {
    			            		scanner.scanFile(packageName, appType, listener);
    			            	}
    			            	break;
    		            }
		            }
		            
		            if (scanFiles) {
    		            try {
    						for (File file : scanner.files) {
    							// Storage files are scanned with type 3.
    							scanner.scanFile(file.getAbsolutePath(), 3, listener);
    						}
    					} catch (Exception e1) {
    						e1.printStackTrace();
    					}	
		            }
		            
		            // Step5: release resources
    	            scanner.release();
    			}   
    		}                
        }
	}
}
