/*
 * Mutable holder whose public items list stays null until a caller assigns it.
 */
package com.dalbefen.privacyshield;

import com.dalbefen.core.NameValueEntry;

import java.util.List;

public final class ItemHolder {
    public List<NameValueEntry> items = null;
}
