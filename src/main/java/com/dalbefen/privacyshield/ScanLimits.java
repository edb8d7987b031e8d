package com.dalbefen.privacyshield;

public final class ScanLimits {
    int maxLevel = 25;
    int level = 0;
    int count = 0;
    private int minLevel = 24;
    int offset = 0;
    int index = 0;
    private boolean enabled = false;
}
