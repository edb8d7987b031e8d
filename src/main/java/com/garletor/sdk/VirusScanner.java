/*
 * Turns engine work into blocking calls for scan code. acquire and scanFile each wrap their work
 * in a TaskQueue task whose callback stores the result in a one-slot array and counts down a
 * latch. They submit the task and wait on the latch, so callers such as ScanRunnable get the
 * outcome synchronously. release queues its task without waiting. The files and systemFiles lists
 * are filled and read by ScanRunnable.
 */
package com.garletor.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.dalbefen.core.AppInfo;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.callback.ScanItem;
import com.dalbefen.security.callback.ScanListener;
import com.dalbefen.security.database.SecurityDatabase;
import com.garletor.sdk.TaskQueue.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VirusScanner {
    private static volatile VirusScanner instance = null;
    
    public Context context;
    public TaskQueue taskQueue;
    SecurityDatabase store;
    WAApplication app;
    
    /**
     * Files found under the storage roots; collectFiles fills this list and ScanRunnable clears it
     * before each run.
     */
    List<File> files = new ArrayList<File>();
    List<File> systemFiles = new ArrayList<File>();
    
    /**
     * Set to 1 by ScanRunnable when engine init fails.
     */
    public int initError;
    
    private VirusScanner(Context context) { 
        this.context = context.getApplicationContext();
        this.taskQueue = TaskQueue.getInstance(this.context);
        this.store = SecurityDatabase.getInstance(this.context);
        this.app = WAApplication.getInstance();
    }
    
    public static VirusScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (VirusScanner.class) {
                if (instance == null) {
                    instance = new VirusScanner(context);
                }
            }
        }
        return instance;
    }
    
	@SuppressLint("DefaultLocale")
	boolean collectFiles(File parentDir) {
		// listFiles returns null for a path that is unreadable or not a directory, giving false;
		// results of nested calls are ignored.
		File[] files = parentDir.listFiles();
		if (files == null) {
			return false;
		}
		
		for (File file : Arrays.asList(files)) {
			if (file.isDirectory()) {
				// Recurses depth-first and appends every non-directory entry to the shared list.
				collectFiles(file);
			} 
			else {
				this.files.add(file);
			}
		}
		
		return true;
	}
    
	public final int acquire(final ScanListener listener, final int packagesCount) {
		// The one-element array lets the callback, which runs on a worker thread, pass its status
		// back; countDown before await orders the write before the read.
		final int[] result = new int[1];
		result[0] = 0;
		final CountDownLatch done = new CountDownLatch(1);
		
		TaskQueue.InitTask task = new TaskQueue.InitTask(new Task.Callback<Integer>() {
			@Override
			public final void onResult(Integer status) {
				result[0] = status;
				
				if (listener != null) {
					// The listener hears that init has ended, with the task total, even when init
					// failed.
					listener.onScanInitEnd(packagesCount);
				}
				done.countDown();
			}
		});
			
		taskQueue.submit(task);
		// Waits for the worker to run the init task, so the status is the engine's.
		try {
			done.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result[0];
	}
	
    public final ScanSettings scanFile(String filePath, 
    						final int fileScanStatus, final ScanListener listener) {
        final ScanSettings[] scanResultArr = new ScanSettings[1];
    	scanResultArr[0] = null;
    	final CountDownLatch done = new CountDownLatch(1);

		// 转换为appinfo
	    AppInfo item = new AppInfo(context, filePath, fileScanStatus);
	    final ScanItem scanItem = new ScanItem(item, false);
	    
	    // Priority 2 places this scan after pending init tasks and before release tasks.
	    TaskQueue.PackageScanTask task = new TaskQueue.PackageScanTask(2, scanItem, listener, new Task.Callback<ScanSettings>() {
			@Override
			public final void onResult(ScanSettings result) {
				scanResultArr[0] = result;
				// Unlike ScanCallback, this stores the result without carrying over any earlier
				// status.
				if (result != null && app != null && store != null) {
					app.putItem(result);
					store.insertReport(result);
                }

				// post update
                if (result != null && listener != null) {
    				listener.onItemResult(scanItem, result);
    			}
				done.countDown();
			}
	    });
	    
	    taskQueue.submit(task);
	    // Waits for the worker to run the scan, so the result is returned.
	    try {
	    	// If the wait is interrupted, the method returns whatever the slot holds, which may be
	    	// null before the task completes.
	    	done.await();
	    } catch (InterruptedException e) {
	    	e.printStackTrace();
	    }
	    return scanResultArr[0];
    }

    public final void release() {
    	// The callback does nothing and nothing waits for it, so release returns before the engine
    	// is freed.
    	TaskQueue.ReleaseTask task = new TaskQueue.ReleaseTask(new Task.Callback<Boolean>() {
			@Override
			public final void onResult(Boolean result) {
			}
	    });
    	
    	taskQueue.submit(task);
	}
        
}
