/*
 * Stand-in for Google Play services (com.google.android.gms), which is not on Maven Central.
 * A plain map stand-in written from the app's callers: it draws no map, it keeps the markers,
 * their positions and the camera it is given, so that they can be read back.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Fragment that holds the map. Declared in layouts with
 * {@code <fragment class="com.google.android.gms.maps.SupportMapFragment"/>}, so it needs the
 * public no-argument constructor; its view is an empty panel in a light map colour.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	public SupportMapFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The support library requires a view for fragments declared in layouts.
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE8E4D8);
		return view;
	}

	/**
	 * The map of this fragment; the same instance on every call.
	 */
	public GoogleMap getMap() {
		if (map == null)
			map = new GoogleMap();

		return map;
	}
}
