/*
 * Plain data holder for scan-related counters and a flag, starting from fixed defaults such as
 * temperature 25.
 */
package com.dalbefen.privacyshield;

public final class ScanLimits {
    int temperature = 25;
    int memory = 0;
    int appCount = 0;
    private int minLevel = 24;
    int shownMemory = 0;
    int shownAppCount = 0;
    private boolean enabled = false;
}
