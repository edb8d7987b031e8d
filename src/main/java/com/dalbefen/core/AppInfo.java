/*
 * Gathers display and install details for one app, either from a PackageInfo already in hand or
 * from a package name or APK file path looked up through the PackageManager. Both constructors
 * fill the same public fields. On a failed lookup they return early, leaving the remaining fields
 * null or 0. flags ends as 2 for system apps or files under /system/, 1 for other installed
 * packages and 3 for other APK files, unless the caller supplies its own value.
 */
package com.dalbefen.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class AppInfo {
	public String sourceDir;
	public int flags;
	public String packageName;
	public String label;
	public String versionName;
	public String installTime;

	/**
	 * If loading the label or install time throws, this returns with sourceDir null and flags 0; a
	 * failed sourceDir lookup likewise leaves flags 0.
	 */
	@SuppressLint("NewApi")
	public AppInfo(Context context, PackageInfo packageInfo) {
		try{
			// 应用程序信息
			packageName = packageInfo.packageName;
			label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			versionName = packageInfo.versionName;
			// firstInstallTime only exists from API 9 (Gingerbread), so older devices get a fixed
			// placeholder instead.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
				installTime = "0000-00-00 00:00:00";
			}else{
				installTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", packageInfo.firstInstallTime).toString();
			}
		}catch(Exception e){
			e.printStackTrace();
			return;
		}
		try{
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			sourceDir = appInfo.sourceDir;
		}catch(PackageManager.NameNotFoundException e){
			return;
		}
		// 应用程序标识，判断是否为系统应用
		if((packageInfo.applicationInfo.flags&ApplicationInfo.FLAG_SYSTEM)==ApplicationInfo.FLAG_SYSTEM){
			flags = 2;
		}else{
			flags = 1;
		}
	}

	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	public AppInfo(Context context, String pckNameOrSourceDir, int appFlags){
		packageName = pckNameOrSourceDir;
		if(appFlags==-1){
            // skip to calc
		}else{
			flags = appFlags;
		}
		// Example: "/system/app/Foo.apk" with -1 gives flags 2, label "Foo.apk", and packageName
		// and sourceDir both set to the absolute path; "/sdcard/Foo.apk" gives flags 3.
		if(pckNameOrSourceDir.startsWith(File.separator)){
			if(appFlags==-1){
				if(pckNameOrSourceDir.startsWith("/system/"))flags = 2;
				else flags = 3;
			}
			try{
				File apk = new File(pckNameOrSourceDir);
				label = apk.getName();
				packageName = sourceDir = apk.getAbsolutePath();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
				// File.lastModified returns 0 for a missing file, so installTime then shows the
				// epoch instant in local time.
				installTime = format.format(new Date(apk.lastModified()));
			}catch(Exception e){
				e.printStackTrace();
			}
			return;
		}
		// 首次安装时间、版本
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(pckNameOrSourceDir, 0);
			if(appFlags==-1){
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                    flags = 2;
                } else {
                    flags = 1;
                }
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// For an unknown package, label, versionName, installTime and sourceDir stay null, and
			// flags is appFlags, or 0 when it was -1.
			return;
		}
		// 应用程序信息
		try {
			// A failure here is only logged, so the sourceDir lookup below still runs.
			label = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
			versionName = packageInfo.versionName;
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
				installTime = "0000-00-00 00:00:00";
			}else{
				installTime = DateFormat.format("yyyy-MM-dd kk:mm:ss", packageInfo.firstInstallTime).toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// APK安装路径
		try {
			sourceDir = context.getPackageManager().getApplicationInfo(pckNameOrSourceDir, PackageManager.GET_META_DATA).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
