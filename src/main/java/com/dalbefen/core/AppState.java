/*
 * Plain holder for one app's runtime and component state, filled in by callers through its public
 * fields.
 */
package com.dalbefen.core;

import android.content.ComponentName;

import java.util.ArrayList;

public final class AppState {
	public String name;
	public boolean running;
	public boolean exported;
	public boolean enabled;
	public boolean visible;
	public boolean hidden;
	public int count;
	public ArrayList<Integer> pids;
	public ArrayList<ComponentName> components;
	/**
	 * The two lists start empty rather than null, so callers can add to them straight away.
	 */
	public AppState(){
		this.pids = new ArrayList<Integer>();
		this.components = new ArrayList<ComponentName>();
	}
}
