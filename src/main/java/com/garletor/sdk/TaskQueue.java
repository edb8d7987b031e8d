/*
 * Runs engine work on worker threads fed from one priority queue. getInstance creates the queue,
 * binds the shared SceManager and starts the workers once; submit only enqueues. Each Task runs
 * prepare, then execute, then its callback, all on a worker thread. InitTask acquires the engine,
 * PackageScanTask scans one app or file, and ReleaseTask releases it. Their priorities of 3, 2 and
 * 1 make pending inits run before scans, and scans before releases.
 */
package com.garletor.sdk;

import android.content.Context;
import android.text.format.DateFormat;

import com.dalbefen.core.AppInfo;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.core.VdbPreferences;
import com.dalbefen.security.WAApplication;
import com.dalbefen.security.callback.ScanItem;
import com.dalbefen.security.callback.ScanListener;

import java.util.concurrent.PriorityBlockingQueue;

public class TaskQueue {
	/**
	 * Static so the nested task classes can reach the engine; it is set in the constructor, so
	 * tasks rely on getInstance having run.
	 */
	private static SceManager sceManager = null;
	protected static Context appContext = null;
	private static TaskQueue instance = null;
	
	private PriorityBlockingQueue<Task> queue = new PriorityBlockingQueue<Task>();
    
    private TaskQueue(Context context) {
    	appContext = context.getApplicationContext();
    	sceManager = SceManager.getInstance(appContext);
    }
    
    public static TaskQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (TaskQueue.class) {
                if (instance == null) {
                    instance = new TaskQueue(context);
            		// The worker count comes from getWorkerCount; zero or a negative value starts no
            		// workers, and submitted tasks then stay queued.
            		int threads = VdbPreferences.getWorkerCount();

            		for(int i = 0; i < threads; i++) {
        		        new Thread() {
        		        	public final void run() {
        		                while (true) {
        		                    try {
        		                        // take blocks while the queue is empty; only interruption
        		                        // is caught, and the loop then goes on to take the next
        		                        // task.
        		                        instance.queue.take().process();
        		                    } catch (InterruptedException e) {
        		                        e.printStackTrace();
        		                    }
        		                }
        		            }
        		        }.start();
            		}
                }
            }
        }
        return instance;
    }
    
    public final void submit(final Task<?> task) {
    	queue.add(task);
    }
    
    public static abstract class Task<T> implements Comparable {
        private int priority;
        /**
         * Serials start at 10000 and rise by one per task created; they break priority ties.
         */
        private int serial = idCounter++;

        private static int idCounter = 10000;

        protected Callback<T> callback;

        public interface Callback<T> {
            void onResult(T result);
        }

        abstract public boolean prepare();

        abstract public T execute();

        public Task(int priority, Callback<T> callback) {
            this.priority = priority;
            this.callback = callback;
        }

		/**
		 * prepare's return value is ignored, and the callback receives execute's result even when
		 * that result is null.
		 */
		public final void process() {
            prepare();
            T result = execute();

            if (callback != null) {
                callback.onResult(result);
            }
        }

        @Override
        public int compareTo(final Object another) {
            final Task<?> anotherTask = (Task<?>) another;
            if (priority != anotherTask.priority) {
                // A higher priority sorts first, so 3 comes before 2.
                return priority > anotherTask.priority ? -1 : 1;
            } else if (serial <= anotherTask.serial) {
                // At equal priority the lower serial comes first, so 10001 runs before 10002 and
                // tasks run first in, first out.
                return serial < anotherTask.serial ? -1 : 0;
            } else {
                return 1;
            }
        }
    }
    
    public static final class ReleaseTask extends Task<Boolean> {
    	public ReleaseTask(final Callback<Boolean> callback) {
            super(1, callback);
        }

        @Override
        public final boolean prepare() {
        	return true;
        }

        @Override
        public Boolean execute() {           
        	if (sceManager != null) {
        		sceManager.release();
        	}
        	
        	return true;
        }		
    }
    
    public static final class InitTask extends Task<Integer> {
    	public InitTask(final Callback<Integer> callback) {
            super(3, callback);
        }

        @Override
        public final boolean prepare() {
        	return true;
        }

        @Override
        public Integer execute() {           
        	int status = 0;
        	if (sceManager == null) {
        		status = 1;
        	}
        	else
        	{
        		sceManager.acquire();
        		// Status is 1 for a missing manager or a failed engine init, otherwise 0. A failed
        		// init still counts as a held reference.
        		if (sceManager.initFailed) {
        			status = 1;
        		}
        	}
        	
        	return status;
        }		
    }
    
    public final static class PackageScanTask extends Task<ScanSettings> {
    	ScanItem scanItem;
    	ScanListener listener;
    	WAApplication app;
    	
        public PackageScanTask(int priority, ScanItem scanItem, ScanListener listener, Callback<ScanSettings> callback) {
            super(priority, callback);            
            this.scanItem = scanItem;
            this.listener = listener;
            this.app = WAApplication.getInstance();
        }

        @Override
        public final boolean prepare() {  
        	if (listener != null) {
        		// Each item is reported before the scan runs, an install scan's item apart from the
        		// others.
        		if (!scanItem.installScan) {
        			listener.onItemScanBegin(scanItem);
        		} else {
        			listener.onInstallScanBegin(scanItem);
        		}
        	}
        	
        	return true;
        }

        @Override
        public ScanSettings execute() {           
        	ScanSettings tempResult = null;
        	
        	// With no usable engine the result is null, which the callbacks skip.
        	if (sceManager != null && !sceManager.initFailed) {
        		// check existence
        		if (app.getItem(scanItem.appInfo.packageName) == null) {
        			// sce engine perform scan
        			tempResult = sceManager.exec(scanItem.appInfo.sourceDir);
        			
        			tempResult.installTime = scanItem.appInfo.installTime;
        			
        			AppInfo appItem = scanItem.appInfo;
        			// The engine's settings object is filled with the app details and the scan
        			// time before it is returned.
        			tempResult.packageName = appItem.packageName;
        			tempResult.appName = appItem.label;
        			tempResult.versionName = appItem.versionName;
        			tempResult.sourceDir = appItem.sourceDir;
        			tempResult.installTime = appItem.installTime;
        			tempResult.type = appItem.flags;
        			
        			// Scan date time
        			tempResult.scanTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()).toString();
        		} 
        		else
        		{
        			tempResult = app.getItem(scanItem.appInfo.packageName);
        		}        	
        	}
        	
        	return tempResult;
        }
    }		
}
