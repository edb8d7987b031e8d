package com.dalbefen.security.notify;

import android.content.Context;

import com.dalbefen.core.NameValueEntry;
import com.dalbefen.core.ScanSettings;
import com.dalbefen.privacyshield.ItemHolder;
import com.dalbefen.privacyshield.R;
import com.dalbefen.security.database.SecurityDatabase;

import java.util.List;

/**
 * Helper class to record detected threats as events
 * 
 */
public final class ThreatNotifier {

	/**
	 * Record the removal of a scan report's threat as an event of type 101
	 * 
	 * @param context
	 *            the context
	 * @param item
	 *            the scan report
	 */
	public static long recordRemovedEvent(Context context, ScanSettings item) {
		// Returns -1 when nothing is written. An empty packageName writes nothing. A score above
		// 10 is stored as a virus. Exactly 10 is stored as a PUA only when the heuristic engine is
		// enabled. Below 10 nothing is written.
		long id=-1;

		if (item.packageName.isEmpty())
			return -1;

		if (item.score > 10) {
			// Virus
			id = SecurityDatabase.getInstance(context)
					.insertEvent(
							101,
							context.getResources().getString(R.string.virus),
							item.appName);
		} else if (item.score == 10) {
			if (ScanUtils.isHeuristicEngineEnabled(context)) {
				// suspicious
				id = SecurityDatabase.getInstance(context)
						.insertEvent(
								101,
								context.getResources().getString(R.string.pua),
								item.appName);
			}
		}
		return id;
	}

	/**
	 * Attach the stored events of type 3 to the first ItemHolder of the result
	 * 
	 * @param context
	 *            the context
	 * @param result
	 *            the scan result
	 */
	public static ItemHolder attachEvents(Context context, List<Object> result) {

		ItemHolder event = null;
		// Returns null for a null context, a null or empty result, no stored type-3 events, or no
		// ItemHolder in the result.
		if (context == null || result == null || result.size() == 0)
			return null;

		/*
		 * Attach the findings
		 */
		List<NameValueEntry> events = SecurityDatabase.getInstance(context)
				.listEvents("3");

		if (events == null || events.isEmpty()) {
			return null;
		}
		// Take the first ItemHolder of the result as event reference
		for (Object object : result) {
			if (object instanceof ItemHolder) {
				event = (ItemHolder) object;
				break;
			}
		}

		if (event == null) {
			return null;
		}

		// The first ItemHolder is changed in place, so the object inside result also gets the
		// events. Its previous items are replaced, not merged.
		event.items = events;

		/*
		 * Return the final report
		 */
		return event;
	}

	/**
	 * Record the ignoring of a scan report's threat as an event of type 102
	 * 
	 * @param context
	 *            the context
	 * @param item
	 *            the scan report
	 */
	public static long recordIgnoredEvent(Context context, ScanSettings item) {
		// Same thresholds and return values as recordRemovedEvent, with event type 102.
		long id=-1;

		if (item.packageName.isEmpty())
			return -1;

		if (item.score > 10) {
			// Virus
			id = SecurityDatabase.getInstance(context)
					.insertEvent(
							102,
							context.getResources().getString(R.string.virus),
							item.appName);
		} else if (item.score == 10) {
			if (ScanUtils.isHeuristicEngineEnabled(context)) {
				// suspicious
				id = SecurityDatabase.getInstance(context)
						.insertEvent(
								102,
								context.getResources().getString(R.string.pua),
								item.appName);
			}
		}
		return id;
	}

	/**
	 * Record the end of ignoring a scan report's threat as an event of type 103
	 * 
	 * @param context
	 *            the context
	 * @param item
	 *            the scan report
	 */
	public static long recordStopIgnoreEvent(Context context, ScanSettings item) {
		// Same thresholds and return values as recordRemovedEvent, with event type 103.
		long id=-1;

		if (item.packageName.isEmpty())
			return -1;

		if (item.score > 10) {
			// Virus
			id = SecurityDatabase.getInstance(context)
					.insertEvent(
							103,
							context.getResources().getString(R.string.virus),
							item.appName);
		} else if (item.score == 10) {
			if (ScanUtils.isHeuristicEngineEnabled(context)) {
				// suspicious
				id = SecurityDatabase.getInstance(context)
						.insertEvent(
								103,
								context.getResources().getString(R.string.pua),
								item.appName);
			}
		}
		return id;
	}
}
