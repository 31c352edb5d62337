/*
 * Gives a ListActivity the AppCompat action bar and menu inflater by forwarding lifecycle and
 * content-view calls to one lazily created AppCompatDelegate. The delegate's onCreate and view
 * factory run before the framework's onCreate. Post-create, post-resume, stop and destroy reach it
 * after the framework has run its own step.
 */
package com.app.liveweatherlite.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;

/** A ListActivity with the AppCompat action bar, through an AppCompatDelegate (needs an AppCompat theme). */
public abstract class AppCompatListActivity extends ListActivity {

	private AppCompatDelegate delegate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed before super.onCreate inflates anything, so that
		// later inflated views become AppCompat widgets.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout goes through the delegate so it is placed inside the AppCompat decor that
		// holds the action bar.
		getDelegate().setContentView(layoutResID);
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
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			// Created on the first call from whichever method runs first, then reused for the
			// activity's life; no AppCompatCallback is passed.
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}
}
