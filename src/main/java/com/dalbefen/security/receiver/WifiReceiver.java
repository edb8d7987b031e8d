/*
 * Keeps the context of each received broadcast in a public field and ignores the intent itself.
 */
package com.dalbefen.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WifiReceiver extends BroadcastReceiver {

	/**
	 * Stays null until the first broadcast arrives.
	 */
	public Context context;

	@Override
	public void onReceive(Context context, Intent intent) {

		this.context = context;
	}

}
