/*
 * Stand-in for the outside class com.actionbarsherlock.app.ActionBarSherlockDrawerToggle, which is
 * neither part of ActionBarSherlock 4.4.0 nor on Maven Central. It offers only the members that the
 * app calls (ShopActivity) and hands each call on to support-v4's ActionBarDrawerToggle, which has
 * the same calls and works with the native action bar that ActionBarSherlock uses on API 14+.
 */
package com.actionbarsherlock.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

/**
 * Ties the drawer indicator of the action bar's home button to a DrawerLayout.
 */
public class ActionBarSherlockDrawerToggle implements DrawerLayout.DrawerListener {

	private final ActionBarDrawerToggle toggle;

	/**
	 * @param activity the activity whose action bar shows the indicator
	 * @param drawerLayout the drawer layout to follow
	 * @param drawerImageRes drawable of the drawer indicator
	 * @param openDrawerContentDescRes description for "open drawer" (accessibility)
	 * @param closeDrawerContentDescRes description for "close drawer" (accessibility)
	 */
	public ActionBarSherlockDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		toggle = new ActionBarDrawerToggle(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes,
				closeDrawerContentDescRes);
	}

	public void setDrawerIndicatorEnabled(boolean enable) {
		toggle.setDrawerIndicatorEnabled(enable);
	}

	public void syncState() {
		toggle.syncState();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		toggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		toggle.onDrawerSlide(drawerView, slideOffset);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		toggle.onDrawerOpened(drawerView);
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		toggle.onDrawerClosed(drawerView);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		toggle.onDrawerStateChanged(newState);
	}
}
