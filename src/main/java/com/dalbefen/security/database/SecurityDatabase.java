/*
 * Keeps app scan reports and an activity log in one SQLite database, reached through a single
 * shared helper. Scan results are stored as app_report rows keyed by package name. They are read
 * back, filtered by score, category and an ignored flag, into virus, adware and PUA lists.
 * collectScanResults turns those lists into the caller's sorted list and counts, and prunes rows
 * for apps that are gone. User actions and scans are logged as event rows; recordEvent and
 * insertEvent write them and then trim the table, and listEvents reads them newest first. Each
 * data method is synchronized on the one instance, and each method that touches the database opens
 * it and closes it before returning.
 */
package com.dalbefen.security.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalbefen.core.NameValueEntry;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.privacyshield.R;
import com.dalbefen.security.notify.ScanUtils;
import com.dalbefen.security.notify.ThreatNotifier;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SecurityDatabase extends SQLiteOpenHelper {
	
	/**
	 * Created lazily by getInstance. It is volatile so that a thread passing the unlocked null
	 * check sees a fully built helper.
	 */
	private static volatile SecurityDatabase instance = null;
	/**
	 * Used for string resources, for the locale of date formats and for the package checks in
	 * ScanUtils. It is the context of whichever call first created the instance.
	 */
	private Context context;
	
	/**
	 * Raising this number makes the helper run onUpgrade, which drops and recreates every table.
	 */
	private static final int DATABASE_VERSION = 3;
	
	private SecurityDatabase(Context context) {
		super(context, "scdb", null, DATABASE_VERSION);
		this.context = context;
	}
	
	public static SecurityDatabase getInstance(Context context){
		
		// Double-checked locking: the outer check avoids taking the class lock once the instance
		// exists, and the inner check stops two threads that both saw null from building two
		// helpers. Calls after the first ignore their context argument.
		if (instance == null){
			synchronized (SecurityDatabase.class) {
				if (instance == null) {
					instance = new SecurityDatabase(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Shared by the virus, adware and PUA lists. Returns an empty list when no row matches and
	 * null when the query throws, so callers have to tell the two apart.
	 */
	private synchronized List<ScanSettings> queryReports(String operator, int value, boolean asAdware){
		SQLiteDatabase db = null;
		List<ScanSettings> reports = new ArrayList<ScanSettings>();
		Cursor cursor = null;
		// operator and value are spliced into the SQL text, so callers must pass a comparison
		// operator and a literal. AV is a TEXT column, so it is compared as a number. Only rows
		// with ZB = 0 (not ignored) are returned, ordered by A0.
		String selection = "CAST(AV AS INTEGER) " + operator + " " + value + " and AW = 'Adware' and ZB = 0";
		try {
			db = getReadableDatabase();
			// asAdware chooses between rows whose category AW is exactly 'Adware' and all other
			// rows. A row with a NULL category matches neither, because both = and != give NULL
			// against NULL in SQL.
			if (asAdware) {
				cursor = db.query("app_report",
	                	new String[] { "A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "AV", "AW", "AX", "D" },  
	                	selection, 
	                	null, null, null, "A0", null); 
			}else {
				selection = "CAST(AV AS INTEGER) " + operator + " " + value + " and AW != 'Adware' and ZB = 0";
				cursor = db.query("app_report",
	                	new String[] { "A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "AV", "AW", "AX", "D" },  
	                	selection, 
	                	null, null, null, "A0", null); 
			}
			// Columns are read by their position in the projection above: index 1 is A, 4 is E and
			// 12 is D, even though D sits between C and E in the table. Reordering the projection
			// means renumbering every getter below.
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	ScanSettings report = new ScanSettings();
	        	report.packageName = cursor.getString(1);
	        	report.appName = cursor.getString(2);
	        	report.versionName = cursor.getString(3);
	        	report.installTime = cursor.getString(4);
	        	report.scanTime = cursor.getString(5);
	        	report.level = cursor.getInt(6);
	        	report.type = cursor.getInt(7);
	        	report.status = cursor.getInt(8);
	        	report.setScore(cursor.getString(9));
	        	report.category = cursor.getString(10);
	        	report.setThreatCodes(cursor.getString(11));
	        	report.sourceDir = cursor.getString(12);
	        	
	        	reports.add(report);
	        	cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			reports = null;
		} catch (Exception e) {
			reports = null;
		} finally{
			if (cursor != null)
	        	cursor.close();
			// The connection is closed on every path, including after an exception, so the next
			// call gets a freshly opened database from the helper.
			if (db != null && db.isOpen())
	            db.close();
		}
		return reports;
	}
	
	/**
	 * Counts non-ignored rows whose numeric score satisfies the comparison, across all categories,
	 * or returns -1 on error. A0 is the primary key, so DISTINCT does not change the count.
	 */
	private synchronized int countMatchingReports(String operator, int value){
		SQLiteDatabase db = null;
		String sql = "SELECT COUNT (DISTINCT A0) FROM app_report WHERE CAST(AV AS INTEGER) " + operator + " " + value + " AND ZB = 0";
		Cursor cursor = null;
		int count = 0;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
	        // COUNT always yields exactly one row, so this loop body runs once.
	        while (!cursor.isAfterLast()) {
	        	count = cursor.getInt(0);
	            cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			count = -1;
		} catch (Exception e){
			count = -1;
		} finally {
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return count;
	}
	
	/**
	 * Fetches only the newest event by its timestamp B. On an empty table or an error, the
	 * returned entry keeps whatever its constructor set; insertEvent then sees a null title only
	 * if the constructor leaves it null.
	 */
	private synchronized NameValueEntry latestEvent(){
		SQLiteDatabase db = null;
		Cursor cursor = null;
		// The pattern gives the abbreviated month, the day, a 12-hour clock time and the AM/PM
		// marker, all in the device locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, hh:mma", context.getResources().getConfiguration().locale);
		NameValueEntry event = new NameValueEntry();
		try {
			db = getReadableDatabase();
			cursor = db.query("event", 
	                new String[] { "A0", "A", "B", "C" }, 
	                null, 
	                null, null, null, 
	                "B DESC", 
	                "1");  
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	event.type = cursor.getInt(1);
	        	event.date = dateFormat.format(new Date(cursor.getLong(2)));
	        	event.title = cursor.getString(3);
	        	cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
		} catch (Exception e) {
		} finally{
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
	            db.close();
		}
		return event;
	}
	
	/**
	 * Used only by trimEvents. An error gives -1, which never exceeds 100, so a failed count skips
	 * trimming.
	 */
	private synchronized int countEvents(){
		SQLiteDatabase db = null;
		String sql = "SELECT COUNT (DISTINCT A0) FROM event";
		Cursor cursor = null;
		int count = 0;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	count = cursor.getInt(0);
	            cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			count = -1;
		} catch (Exception e){
			count = -1;
		} finally {
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return count;
	}
	
	// Removes the 30 oldest events once more than 100 are stored.
	private synchronized int trimEvents(){
		SQLiteDatabase db = null;
		// A0 grows with each insert, so the 30 lowest are the earliest rows inserted. For example,
		// 101 events are trimmed to 71, and the next trim waits until the count passes 100 again.
		String sql = "DELETE FROM event WHERE A0 IN (  SELECT A0 FROM event ORDER BY A0 LIMIT 30 )";
		Cursor cursor = null;
		int count = 0;
		if (countEvents() > 100) {
			try {
				db = getWritableDatabase();
				cursor = db.rawQuery(sql, null);
				// A DELETE returns no result rows, so this loop body never runs. count stays 0 on
				// success, and -1 marks only an exception.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					count = cursor.getInt(0);
					cursor.moveToNext();
				}
			} catch (SQLiteException e) {
				count = -1;
			} catch (Exception e){
				count = -1;
			} finally {
				if (cursor != null)
					cursor.close();
				if (db != null && db.isOpen())
					db.close();
			}
		}
		return count;
	}
	
	/**
	 * Counts ZB = 1 rows of every score and category. recordEvent adds this count to the safe
	 * figure.
	 */
	private synchronized int countIgnoredReports(){
		SQLiteDatabase db = null;
		String sql = "SELECT COUNT (DISTINCT A0) FROM app_report WHERE ZB = 1";
		Cursor cursor = null;
		int count = 0;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	count = cursor.getInt(0);
	            cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			count = -1;
		} catch (Exception e) {
			count = -1;
		} finally {
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return count;
	}
	
	/**
	 * Removes every event. Returns 0 on success and -1 on an exception, never the number of rows
	 * removed, because the DELETE yields no rows to read.
	 */
	public final synchronized int clearEvents(){
		SQLiteDatabase db = null;
		String sql = "DELETE FROM event";
		Cursor cursor = null;
		int count = 0;
		try {
			db = getWritableDatabase();
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				count = cursor.getInt(0);
				cursor.moveToNext();
			}
		} catch (SQLiteException e) {
			count = -1;
		} catch (Exception e){
			count = -1;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return count;
	}
	
	/**
	 * Types 101, 102 and 103 pick the removed, ignored and stop-ignoring templates, each filled
	 * with threatKind and then appName. Any other type leaves the text empty, and the empty text
	 * is still logged. Returns the new row id, or -1 when a resource fails, the write fails or the
	 * text repeats the newest event.
	 */
	public final synchronized long insertEvent(int type, String threatKind, String appName){
		SQLiteDatabase db = null;
		String str = "";
		long id = -1;
		try {
			switch (type) {
			case 101:
				str = String.format(context.getResources().getString(R.string.event_security_remove), threatKind, appName);
				break;
			case 102:
				str = String.format(context.getResources().getString(R.string.event_security_ignore), threatKind, appName);
				break;
			case 103:
				str = String.format(context.getResources().getString(R.string.event_security_stop_ignore), threatKind, appName);
				break;
			}
		} catch (Exception e) {
			// A missing resource or a bad format string ends the call before any database access.
			return id;
		}
		
		// skip the insert when the newest event already has the same text
		NameValueEntry lastEvent = latestEvent();
		// For example, ignoring the same app twice in a row logs one event, while ignore, stop
		// ignoring, ignore logs three, since each text differs from the one before it.
		if (lastEvent.title == null || !lastEvent.title.equals(str)) {
			try {
				db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("A", type);
				values.put("B", System.currentTimeMillis());
				values.put("C", str);
	        	// event has no unique column other than the generated A0, so replace acts as a
	        	// plain insert here.
	        	id = db.replace("event", null, values);
			} catch (Exception e) {
				id = -1;
			} finally {
				if (db != null && db.isOpen())
					db.close();
			}
			
			// Runs after the connection above is closed; trimEvents counts and deletes through its
			// own connections.
			trimEvents();
		}
		return id;
	}
	
	/**
	 * Builds a log entry for app activation (1000), a boost (1005) or a finished scan (100),
	 * stores it with the current time, and returns the same entry formatted for display. Unlike
	 * insertEvent, it does not skip repeated text. The returned entry is built whether or not the
	 * insert succeeds.
	 */
	public final synchronized NameValueEntry recordEvent(int type){
		
		String desc = "";
		switch (type) {
		case 1000:
			desc = context.getResources().getString(R.string.event_app_actived);
			break;
		case 1005:
			desc = context.getResources().getString(R.string.phone_boost);
			break;
		case 100:
			// With the heuristic engine on, only a score of 0 counts as safe and score-10 rows are
			// reported as PUA. With it off, scores up to 10 count as safe and no PUA figure is
			// written. For example, a non-adware app scoring 10 is one PUA when the engine is on
			// and one safe app when it is off. Ignored rows count as safe in both cases.
			if (ScanUtils.isHeuristicEngineEnabled(context)) {
				desc = String.format(context.getResources().getString(R.string.event_security_scanned), countAllReports());
				desc += String.format(context.getResources().getString(R.string.event_security_safe), countMatchingReports("=", 0) + countIgnoredReports());
				desc += context.getResources().getString(R.string.comma) + String.format(context.getResources().getString(R.string.event_security_virus), listVirusReports().size());
				desc += context.getResources().getString(R.string.comma) + String.format(context.getResources().getString(R.string.event_security_adware), listAdwareReports().size());
				desc += context.getResources().getString(R.string.comma) + String.format(context.getResources().getString(R.string.event_security_pua), listPuaReports().size()) + context.getResources().getString(R.string.peroid);
			}else {
				desc = String.format(context.getResources().getString(R.string.event_security_scanned), countAllReports());
				desc += String.format(context.getResources().getString(R.string.event_security_safe), countMatchingReports("<=", 10) + countIgnoredReports());
				desc += context.getResources().getString(R.string.comma) + String.format(context.getResources().getString(R.string.event_security_virus), listVirusReports().size());
				desc += context.getResources().getString(R.string.comma) + String.format(context.getResources().getString(R.string.event_security_adware), listAdwareReports().size()) + context.getResources().getString(R.string.peroid);
			}
			break;
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, hh:mma", context.getResources().getConfiguration().locale);
		
		// One timestamp feeds both the stored column B and the returned date, so the two agree.
		long time = System.currentTimeMillis();
		
		NameValueEntry event = new NameValueEntry();
		event.type = type;
		event.title = desc;
		event.date = dateFormat.format(new Date(time));
		
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("A", type);
			values.put("B", time);
			values.put("C", desc);
        	db.replace("event", null, values);
		} catch (SQLiteException e) {
		} catch (Exception e) {
		} finally {
			if (db != null && db.isOpen())
	            db.close();
		}
		
		// Trimming follows the insert so the new row is counted. Once the table has passed 100
		// rows, the 30 lowest A0 values are removed, and the new row, having the highest A0, is
		// not among them.
		trimEvents();
		
		return event;
	}
	
	/**
	 * Returns events newest first, or null on error. limit goes into the LIMIT clause as text: for
	 * example, "20" keeps the 20 newest, and null applies no limit.
	 */
	public final synchronized List<NameValueEntry> listEvents(String limit){
		
		SQLiteDatabase db = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("LLL dd, hh:mma", context.getResources().getConfiguration().locale);
		List<NameValueEntry> events = new ArrayList<NameValueEntry>();
		Cursor cursor = null;
		try {
			db = getReadableDatabase();
			cursor = db.query("event", 
	                new String[] { "A0", "A", "B", "C" }, 
	                null, 
	                null, null, null, 
	                "B DESC", 
	                limit);  
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	NameValueEntry event = new NameValueEntry();
	        	event.type = cursor.getInt(1);
	        	event.date = dateFormat.format(new Date(cursor.getLong(2)));
	        	event.title = cursor.getString(3);
	        	
	        	events.add(event);
	        	cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			events = null;
		} catch (Exception e) {
			events = null;
		} finally{
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
	            db.close();
		}
		
		return events;
	}
	
	/**
	 * Sets the ZB flag of the report for packageName; the queries here treat 1 as ignored and 0 as
	 * shown. An unknown package updates nothing and errors are swallowed, so the caller gets no
	 * sign of either.
	 */
	public final synchronized void updateReportStatus(String packageName, int ignore){
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			
			String where = "A=?";  
			String[] whereValue ={packageName};  
			
			ContentValues values = new ContentValues();
			values.put("ZB", ignore);

			db.update("app_report", values, where, whereValue);
		} catch (Exception e) {
		} finally {
			if (db != null && db.isOpen())
	            db.close();
		}
	}
	
	/**
	 * Writes all reports in one transaction, so a failure part way through leaves none of them
	 * stored. Unlike insertReport, exceptions are not caught here and reach the caller.
	 */
	public final synchronized void insertReports(List<ScanSettings> reports){
		SQLiteDatabase db = getWritableDatabase();
		if (db != null) {
			try {
				db.beginTransaction();
				for (ScanSettings report : reports) {
					ContentValues values = new ContentValues();
					values.put("A", report.packageName);
					values.put("B", report.appName);
					values.put("C", report.versionName);
					values.put("D", report.sourceDir);
					values.put("E", report.installTime);
					values.put("F", report.scanTime);
					values.put("G", report.level);
					values.put("ZA", report.type);
					values.put("ZB", report.status);
					// AV holds score as its decimal text.
					values.put("AV", String.valueOf(report.score));
					values.put("AW", report.category);
					values.put("AX", report.threatCodes);
					// A is UNIQUE, so replace deletes any existing row for the same package and
					// inserts a new one. The new row gets a fresh, higher A0, which moves it to
					// the end of A0 ordering.
					db.replace("app_report", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				// endTransaction commits only if setTransactionSuccessful was reached; otherwise
				// it rolls back.
				db.endTransaction();
				if (db != null && db.isOpen()) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * sorted receives virus, then adware, then PUA reports, and stat receives four counts. Both
	 * lists are appended to, not cleared. The three filters do not overlap: virus needs a score of
	 * 15 or more outside Adware, PUA exactly 10 outside Adware, and adware the Adware category. So
	 * each report lands in at most one group.
	 */
	public final synchronized void collectScanResults(List<Integer> stat, List<ScanSettings> sorted){
		//virus apps
		List<ScanSettings> virusReports = listVirusReports();
		Iterator<ScanSettings> iter = virusReports.iterator();  
		while(iter.hasNext()){  
			ScanSettings report = iter.next();
			// type 1 whose package is no longer installed: the user is notified, the row is
			// deleted and the entry is dropped from the result. The list is already fully read and
			// its cursor closed, so deleting rows here does not disturb the iteration.
			if (report.type == 1 && !ScanUtils.isPackageInstalled(context, report.packageName)) {
				ThreatNotifier.recordRemovedEvent(context, report);
				// deleteReport is synchronized on this same instance. Java monitors are reentrant,
				// so this nested call does not block.
				deleteReport(report.packageName);
				iter.remove();
			}
			// type 2 whose package is disabled is only hidden from the result; its row stays.
			// The two conditions need different type values, so iter.remove() is never called
			// twice for one element.
			if (report.type == 2 && ScanUtils.isPackageNotEnabled(context, report.packageName)) {
				iter.remove();
			}
		}
		sorted.addAll(virusReports);
		stat.add(virusReports.size());
		
		//adware apps
		List<ScanSettings> adwareReports = listAdwareReports();
		iter = adwareReports.iterator();  
		while(iter.hasNext()){  
			ScanSettings report = iter.next();
			if (report.type == 1 && !ScanUtils.isPackageInstalled(context, report.packageName)) {
				ThreatNotifier.recordRemovedEvent(context, report);
				deleteReport(report.packageName);
				iter.remove();
			}
			if (report.type == 2 && ScanUtils.isPackageNotEnabled(context, report.packageName)) {
				iter.remove();
			}
		}
		sorted.addAll(adwareReports);
		stat.add(adwareReports.size());
		
		//pua apps
		List<ScanSettings> puaReports;
		// With the heuristic engine off, no PUA rows are read or pruned, and stat still gets 0 in
		// its third slot.
		if (ScanUtils.isHeuristicEngineEnabled(context)) {
			puaReports = listPuaReports();
			iter = puaReports.iterator();
			while(iter.hasNext()){  
				ScanSettings report = iter.next();
				if (report.type == 1 && !ScanUtils.isPackageInstalled(context, report.packageName)) {
					ThreatNotifier.recordRemovedEvent(context, report);  
					deleteReport(report.packageName);
					iter.remove();
				}
				if (report.type == 2 && ScanUtils.isPackageNotEnabled(context, report.packageName)) {
					iter.remove();
				}
			}
		}else {
			puaReports = new ArrayList<>();
		}
		sorted.addAll(puaReports);
		stat.add(puaReports.size());
		
		// The total is counted after the pruning above, so deleted rows are excluded while ignored
		// rows are included.
		stat.add(countAllReports()); //List<Integer> stat: virus, adware, pua, apps(total)
	}
	
	/**
	 * @return true if at least one report was deleted
	 */
	public final synchronized boolean deleteUnhandledReports(){
		// Clears every report not marked ignored and keeps the ignored ones. An error gives -1,
		// which also returns false.
		long result;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			result = db.delete("app_report", "ZB=?", new String[]{"0"});
		} catch (SQLiteException e) {
			result = -1;
		} catch (Exception e) {
			result = -1;
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return result > 0 ? true : false;
	}
	
	/**
	 * @return true if at least one report was deleted
	 */
	public final synchronized boolean deleteReport(String packageName){
		long result;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// A is unique, so at most one row is removed.
			result = db.delete("app_report", "A=?", new String[]{packageName});
		} catch (SQLiteException e) {
			result = -1;
		} catch (Exception e) {
			result = -1;
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		return result > 0 ? true : false;
	}
	
	/**
	 * @return -1 means error
	 */
	@SuppressLint("SimpleDateFormat")
	public final synchronized long insertReport(ScanSettings report){
		long id;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("A", report.packageName);
			values.put("B", report.appName);
			values.put("C", report.versionName);
			values.put("D", report.sourceDir);
			values.put("E", report.installTime);
			values.put("F", report.scanTime);
			values.put("G", report.level);
			values.put("ZA", report.type);
			values.put("ZB", report.status);
			values.put("AV", String.valueOf(report.score));
			values.put("AW", report.category);
			values.put("AX", report.threatCodes);
			// Replace on the unique package column overwrites an older report for the same app and
			// returns the new row id.
			id = db.replace("app_report", null, values);
		} catch (SQLiteException e) {
			id = -1;
		} catch (Exception e) {
			id = -1;
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return id;
	}
	
	/**
	 * @return the stored report, or an empty report when none is found or on error
	 */
	public final synchronized ScanSettings getReport(String packageName){
		Cursor cursor = null;
		SQLiteDatabase db = null;
		ScanSettings report = new ScanSettings();
		try {
			db = getReadableDatabase();
			// A is unique, so at most one row matches. Because an empty report stands for both a
			// miss and an error, callers cannot tell the two apart.
			cursor = db.query("app_report",
	                	new String[] { "A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "AV", "AW", "AX", "D" },  
	                	"A=?" ,
	                	new String[]{packageName},  
	                	null, null, null, null); 
			cursor.moveToFirst();
	        if (!cursor.isAfterLast()) {
	        	report.packageName = cursor.getString(1);
	        	report.appName = cursor.getString(2);
	        	report.versionName = cursor.getString(3);
	        	report.installTime = cursor.getString(4);
	        	report.scanTime = cursor.getString(5);
	        	report.level = cursor.getInt(6);
	        	report.type = cursor.getInt(7);
	        	report.status = cursor.getInt(8);
	        	report.setScore(cursor.getString(9));
	        	report.category = cursor.getString(10);
	        	report.setThreatCodes(cursor.getString(11));
	        	report.sourceDir = cursor.getString(12);
	        }
		} catch (SQLiteException e) {
		} catch (Exception e) {
		} finally{
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
	            db.close();
		}
		return report;
	}
	
	/**
	 * @return false means error or nothing deleted
	 */
	public final synchronized boolean deleteTypeThreeReports(){
		long id;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// Deletes by type (ZA) regardless of the ignored flag.
			id = db.delete("app_report", "ZA=3", null);
		} catch (SQLiteException e) {
			id = -1;
		} catch (Exception e) {
			id = -1;
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return id > 0 ? true : false;
	}
	
	/**
	 * compare is spliced into the SQL and tested against 0. For example, ">" returns every
	 * non-ignored report with a positive score in any category. Results come highest score first,
	 * or null on error.
	 */
	public final synchronized List<ScanSettings> listReportsByCompare(String compare){
		
		SQLiteDatabase db = null;
		List<ScanSettings> reports = new ArrayList<ScanSettings>();
		Cursor cursor = null;
		String selection = "CAST(AV AS INTEGER) " + compare + " 0 and ZB = 0";
		try {
			db = getReadableDatabase();
			cursor = db.query("app_report",
	                	new String[] { "A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "AV", "AW", "AX", "D" },  
	                	selection, 
	                	null, null, null, "CAST(AV AS INTEGER) DESC", null); 
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	ScanSettings report = new ScanSettings();
	        	report.packageName = cursor.getString(1);
	        	report.appName = cursor.getString(2);
	        	report.versionName = cursor.getString(3);
	        	report.installTime = cursor.getString(4);
	        	report.scanTime = cursor.getString(5);
	        	report.level = cursor.getInt(6);
	        	report.type = cursor.getInt(7);
	        	report.status = cursor.getInt(8);
	        	report.setScore(cursor.getString(9));
	        	report.category = cursor.getString(10);
	        	report.setThreatCodes(cursor.getString(11));
	        	report.sourceDir = cursor.getString(12);
	        	
	        	reports.add(report);
	        	cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			reports = null;
		} catch (Exception e) {
			reports = null;
		} finally{
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
	            db.close();
		}
		return reports;
	}
	
	/**
	 * @return false means error or nothing deleted
	 */
	public final synchronized boolean deleteTypeTwoReports(){
		long id;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// Deletes every type-2 row, ignored or not. The bound "2" is compared with an INTEGER
			// column, so SQLite's type affinity turns it into a number first.
			id = db.delete("app_report", "ZA=?", new String[]{"2"});
		} catch (SQLiteException e) {
			id = -1;
		} catch (Exception e) {
			id = -1;
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return id > 0 ? true : false;
	}
	
	/**
	 * @return false means error or nothing deleted
	 */
	public final synchronized boolean deletePuaReports(){
		long id;
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			// Matches AV as text, without the CAST used in the score queries. Only rows stored
			// exactly as "10" are removed, in any category and whether ignored or not.
			id = db.delete("app_report", "AV=?", new String[]{"10"});
		} catch (SQLiteException e) {
			id = -1;
		} catch (Exception e) {
			id = -1;
		} finally {
			if (db != null && db.isOpen())
				db.close();
		}
		return id > 0 ? true : false;
	}
	
	/**
	 * @return may empty
	 */
	public final synchronized List<ScanSettings> listAllReports(){
		
		SQLiteDatabase db = null;
		List<ScanSettings> reports = new ArrayList<ScanSettings>();
		Cursor cursor = null;
		try {
			db = getReadableDatabase();
			// With no selection and no order, this returns every row, ignored ones included, in
			// whatever order SQLite yields, or null on error.
			cursor = db.query("app_report",
	                	new String[] { "A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "AV", "AW", "AX", "D" },  
	                	null, null, null, null, null, null); 
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	ScanSettings report = new ScanSettings();
	        	report.packageName = cursor.getString(1);
	        	report.appName = cursor.getString(2);
	        	report.versionName = cursor.getString(3);
	        	report.installTime = cursor.getString(4);
	        	report.scanTime = cursor.getString(5);
	        	report.level = cursor.getInt(6);
	        	report.type = cursor.getInt(7);
	        	report.status = cursor.getInt(8);
	        	report.setScore(cursor.getString(9));
	        	report.category = cursor.getString(10);
	        	report.setThreatCodes(cursor.getString(11));
	        	report.sourceDir = cursor.getString(12);
	        	
	        	reports.add(report);
	        	cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			reports = null;
		} catch (Exception e) {
			reports = null;
		} finally{
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
	            db.close();
		}
		return reports;
	}
	
	/**
	 * @return may empty
	 */
	public final synchronized List<ScanSettings> listIgnoredReports(){
		
		SQLiteDatabase db = null;
		List<ScanSettings> reports = new ArrayList<ScanSettings>();
		Cursor cursor = null;
		try {
			db = getReadableDatabase();
			// Returns ignored rows of any score and category, in order of their last write by A0.
			cursor = db.query("app_report",
	                	new String[] { "A0", "A", "B", "C", "E", "F", "G", "ZA", "ZB", "AV", "AW", "AX", "D" },  
	                	"ZB=?",
	                	new String[]{ "1" },
	                	null, null, "A0", null); 
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	ScanSettings report = new ScanSettings();
	        	report.packageName = cursor.getString(1);
	        	report.appName = cursor.getString(2);
	        	report.versionName = cursor.getString(3);
	        	report.installTime = cursor.getString(4);
	        	report.scanTime = cursor.getString(5);
	        	report.level = cursor.getInt(6);
	        	report.type = cursor.getInt(7);
	        	report.status = cursor.getInt(8);
	        	report.setScore(cursor.getString(9));
	        	report.category = cursor.getString(10);
	        	report.setThreatCodes(cursor.getString(11));
	        	report.sourceDir = cursor.getString(12);
	        	
	        	reports.add(report);
	        	cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			reports = null;
		} catch (Exception e) {
			reports = null;
		} finally{
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
	            db.close();
		}
		return reports;
	}
	
	/**
	 * @return -1 means error
	 */
	public final synchronized int countAllReports(){
		SQLiteDatabase db = null;
		// Counts every row, ignored ones included. recordEvent and collectScanResults use it as
		// the total of scanned apps.
		String sql = "SELECT COUNT (DISTINCT A0) FROM app_report";
		Cursor cursor = null;
		int count = 0;
		try {
			db = getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
	        while (!cursor.isAfterLast()) {
	        	count = cursor.getInt(0);
	            cursor.moveToNext();
	        }
		} catch (SQLiteException e) {
			count = -1;
		} catch (Exception e) {
			count = -1;
		} finally {
			if (cursor != null)
	        	cursor.close();
			if (db != null && db.isOpen())
				db.close();
		}
		return count;
	}
	
	/**
	 * @return may empty
	 */
	public final synchronized List<ScanSettings> listVirusReports(){
		// Non-adware scores from 1 to 9 and from 11 to 14 fall in none of the three lists.
		return queryReports(">=", 15, false);
	}
	
	/**
	 * @return may empty
	 */
	public final synchronized List<ScanSettings> listAdwareReports(){
		// Any positive score qualifies when the category is Adware. Adware rows scoring 0 fall in
		// no list and count as safe in recordEvent.
		return queryReports(">", 0, true);
	}
	
	/**
	 * @return may empty
	 */
	public final synchronized List<ScanSettings> listPuaReports(){
		// These same rows count as safe in recordEvent when the heuristic engine is off.
		return queryReports("=", 10, false);
	}
	
	/**
	 * Called by the helper when the database is first created, and by onUpgrade. Of app_report's
	 * many columns, this class uses A to G, ZA, ZB and AV to AX. A is UNIQUE, which makes every
	 * replace keyed on it an overwrite. sim and people are created here but are not read or
	 * written by this class.
	 */
	@Override
	public void onCreate(SQLiteDatabase db){
		String createMainTable = "CREATE TABLE IF NOT EXISTS app_report(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A TEXT UNIQUE, B TEXT, C TEXT, D TEXT,E DATE, F DATE, G INTEGER, ZA INTEGER, ZB INTEGER, H INTEGER, I INTEGER,J INTEGER,K INTEGER,L TEXT,M TEXT,N TEXT,O TEXT,P INTEGER,Q INTEGER,R TEXT,S TEXT,T INTEGER,U INTEGER,V TEXT,W TEXT,X INTEGER,Y INTEGER,Z TEXT,AA TEXT,AB INTEGER,AC INTEGER,AD TEXT,AE TEXT,AF INTEGER,AG INTEGER,AH TEXT,AI TEXT,AJ INTEGER,AK INTEGER,AL TEXT,AM TEXT,AN INTEGER,AO INTEGER,AP TEXT,AQ TEXT,AR INTEGER,AAS INTEGER,AT TEXT,AU TEXT,AV TEXT,AW TEXT,AX TEXT,AY TEXT,AZ TEXT,BA TEXT,BB TEXT,BC TEXT,BD TEXT)";
        db.execSQL(createMainTable);
        
        // The LONG type name gives column B NUMERIC affinity in SQLite. The millisecond values
        // stay integers, so ORDER BY B sorts events by time.
        String createEventTable = "CREATE TABLE IF NOT EXISTS event(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A INTEGER, B LONG, C TEXT)";
        db.execSQL(createEventTable);

        String createSimTable = "CREATE TABLE IF NOT EXISTS sim(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A LONG, B INTEGER, C TEXT)";
        db.execSQL(createSimTable);

        String createPeopleTable = "CREATE TABLE IF NOT EXISTS people(A0 INTEGER PRIMARY KEY AUTOINCREMENT,A TEXT UNIQUE, B INTEGER, C INTEGER, D TEXT)";
        db.execSQL(createPeopleTable);
	}

    /**
     * Moving to a higher version drops all four tables and recreates them empty, so stored reports
     * and events are lost rather than migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {  
    	db.execSQL("DROP TABLE IF EXISTS app_report");
    	db.execSQL("DROP TABLE IF EXISTS event");
    	db.execSQL("DROP TABLE IF EXISTS sim");
    	db.execSQL("DROP TABLE IF EXISTS people");
    	
    	onCreate(db);
    }
}
