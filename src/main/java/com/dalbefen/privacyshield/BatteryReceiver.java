/*
 * Keeps the shared boost card's battery temperature current from BATTERY_CHANGED broadcasts and
 * redraws the result list whenever that value changes.
 */
package com.dalbefen.privacyshield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbefen.security.WAApplication;
import com.dalbefen.security.service.ScanAllService;

/**
 * Tracks battery temperature in boostCard.temperature while the result screen is resumed.
 */
final class BatteryReceiver extends BroadcastReceiver {
  private final ScanResultActivity activity;

  BatteryReceiver(ScanResultActivity mainActivity) {
    super();
    this.activity = mainActivity;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
      // The extra is in tenths of a degree Celsius, so integer division gives whole degrees: 315
      // becomes 31, and a missing extra gives 0.
      int temperature = intent.getIntExtra("temperature", 0) / 10;
      // Updates are skipped while ScanAllService is running and when the whole-degree value
      // matches the stored one.
      if (!ScanAllService.running && temperature != WAApplication.getInstance().boostCard.temperature) {
        WAApplication.getInstance().boostCard.temperature = temperature;
        // The list is redrawn once for each ScanLimits card found, and not at all if there is
        // none.
        for(int cardIndex = 0; cardIndex < activity.cards.size(); ++cardIndex) {
          Object card = activity.cards.get(cardIndex);
          if(card instanceof ScanLimits) {
            activity.adapter.notifyDataSetChanged();
          }
        }
      }

    }
  }
}
