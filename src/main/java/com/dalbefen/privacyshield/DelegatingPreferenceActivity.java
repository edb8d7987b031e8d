/*
 * Forwards content-view, menu, title and lifecycle calls of a platform preference screen to one
 * AppCompatDelegate, so AppCompat builds the window decor and action bar around the preference
 * list. Every override reaches the delegate through getDelegate, so all of them share the same
 * instance. Subclasses get this routing by extending the class and calling super in their own
 * lifecycle methods.
 */
package com.dalbefen.privacyshield;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that routes its content views, menus and lifecycle
 * through an AppCompat delegate so that it can show an AppCompat action bar.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    /**
     * Created on first use and then kept for the life of the activity.
     */
    private AppCompatDelegate delegate;

    final AppCompatDelegate getDelegate() {
        if (delegate == null) { //1st time
            // Null means no AppCompatCallback is supplied; the activity is both the window host
            // and the context.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // installViewFactory has to run before super.onCreate inflates anything, so AppCompat can
        // substitute its own widgets; the delegate's onCreate also precedes the platform call.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        // Keeps the AppCompat action bar title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(final int layoutResID) {
        // Content goes into the delegate's content frame rather than the platform window, which
        // keeps it below the action bar.
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(final View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
