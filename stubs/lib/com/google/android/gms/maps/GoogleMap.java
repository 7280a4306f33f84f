// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap. It draws nothing; it keeps
// the camera and the markers the app sets, so that a run can read where the map points.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	private final UiSettings mUiSettings = new UiSettings();
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private CameraPosition mCameraPosition;

	GoogleMap() {
	}

	public UiSettings getUiSettings() {
		return mUiSettings;
	}

	/**
	 * The flag is ignored here and no location permission is needed, unlike Play services, where
	 * enabling it without one throws SecurityException.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.position;
	}

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	/** Stand-in only: the markers added so far, oldest first. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(mMarkers);
	}
}
