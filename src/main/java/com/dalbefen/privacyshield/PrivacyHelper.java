/*
 * Mutable scan status held in plain public fields, with a concurrent map of flagged reports keyed
 * by package name; reset() prepares it for a new scan.
 */
package com.dalbefen.privacyshield;

import com.dalbefen.core.ScanSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scan status shared through WAApplication: ScanAllService writes it while scanning, the scan card
 * and ScanResultActivity read it.
 */
public final class PrivacyHelper {
    public String action = "";
    public String title = "";
    public String description = "";
    public String statusText = "";
    public String subtitle = "";
    public int total;
    public int progress;
    public int virusCount;
    public int adwareCount;
    public int puaCount;
    public int scannedTotal;
    public int boostMemory;
    /**
     * Flagged reports by packageName. Scan workers add to it while the dashboard walks it.
     */
    public Map<String, ScanSettings> flaggedItems = new ConcurrentHashMap<>();

    /**
     * Zeroes the counts and empties the map, but title, description, statusText, subtitle and
     * boostMemory keep their values.
     */
    public void reset() {
        action = "";
        total = progress = 0;
        virusCount = adwareCount = puaCount = scannedTotal = 0;
        flaggedItems.clear();
    }
}
