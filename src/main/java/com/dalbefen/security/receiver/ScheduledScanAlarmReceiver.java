package com.dalbefen.security.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.service.ScanAllService;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ScheduledScanAlarmReceiver extends BroadcastReceiver {
	// Schedule types
	public static int SCHEDULE_NONE = 0;
	public static int SCHEDULE_DAILY = 1;
	public static int SCHEDULE_WEEKLY = 7;
	public static int SCHEDULE_MONTHLY = 30;

	/**
	 * Create a new scheduled alarm to start ScanService
	 * 
	 * @param context
	 * @param scheduledDays
	 */
	public static void scheduleScan(Context context, int scheduledDays) {
		// Returns without cancelling an alarm that is already set. Values other than these four
		// leave the calendar at the current time.
		if (scheduledDays == SCHEDULE_NONE) {
			return;
		}

		// Retrieve a PendingIntent that will perform a broadcast
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context,
				ScheduledScanAlarmReceiver.class);
		// Request code 0 with the same intent gives the same PendingIntent, so each set call
		// replaces the earlier alarm.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0,
				alarmIntent, 0);

		// Build the alarm's schedule calendar
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		if (scheduledDays == SCHEDULE_DAILY) {
			// Only the hour is changed, so minutes and seconds stay as they are now. At 21:15 this
			// gives 20:15 today, which is already past, so the alarm fires at once unless a run
			// was recorded recently.
			calendar.set(Calendar.HOUR_OF_DAY, 20);
			/*
			 * Increase the schedule one day if schedule was recently executed
			 */
			if (wasRunRecently(context)) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if (scheduledDays == SCHEDULE_WEEKLY) {
			// Day 7 is Calendar.SATURDAY of the current week.
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
			calendar.set(Calendar.HOUR_OF_DAY, 20);
			/*
			 * Increase the schedule one week if schedule was recently executed
			 */
			if (wasRunRecently(context)) {
				calendar.add(Calendar.DATE, 7);
			}
		} else if (scheduledDays == SCHEDULE_MONTHLY) {
			// The first of the current month is usually already past, so without a recent run the
			// alarm fires at once.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, 20);
			/*
			 * Increase the schedule one month if schedule was recently executed
			 */
			if (wasRunRecently(context)) {
				calendar.add(Calendar.MONTH, 1);
			}
		}

		// Start the alarm
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				pending);
	}

	public static boolean isScanScheduled(Context context) {
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists. This checks that the
		// PendingIntent exists, not when an alarm will fire.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, ScheduledScanAlarmReceiver.class),
				PendingIntent.FLAG_NO_CREATE);
		if (pendingIntent != null) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Save last alarm run date
	 */
	public static void recordLastRun(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("alarm_prefs",
				Context.MODE_PRIVATE);
		sharedPref
				.edit()
				.putLong("SchedScanAlarmLastRun", new Date().getTime())
				.apply();
	}

	/*
	 * Check if last alarm run was recently within one day
	 */
	private static boolean wasRunRecently(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("alarm_prefs",
				Context.MODE_PRIVATE);
		// -1 means no run has been recorded.
		long value = sharedPref.getLong("SchedScanAlarmLastRun", -1);
		if (value == -1)
			return false;
		Date now = new Date();
		Date last = new Date(value);
		// True when the last run was less than 24 hours ago, e.g. 23 hours ago.
		if (now.getTime() - last.getTime() < TimeUnit.DAYS.toMillis(1)) {
			return true;
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		new Thread(new ScanRun(context)).start();

	}

	class ScanRun implements Runnable {

		private Context _ctx;

		public ScanRun(Context ctx) {
			_ctx = ctx;
		}

		@Override
		public void run() {
			// The scheduled Intent was received, it is time to trigger
			// ScanAllService
			if (!ScanAllService.running) {
				Intent scanIntent = new Intent(_ctx, ScanAllService.class);
				scanIntent
						.setAction("ACTION_SCHEDULED_SCAN");
				_ctx.startService(scanIntent);
			}
			// Remember last run date, also when a scan was already running, so the alarm
			// below moves on to the next period
			recordLastRun(_ctx);

			/*
			 * Reset the alarm schedule
			 */
			scheduleScan(_ctx, ScanUtils.getScheduledScanType(_ctx));
		}
	}
}
