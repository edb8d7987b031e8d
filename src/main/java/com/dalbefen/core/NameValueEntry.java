/*
 * Plain holder of a numeric type, a title and a date string.
 */
package com.dalbefen.core;

public final class NameValueEntry {
	public int type;
	public String title;
	public String date;
}
