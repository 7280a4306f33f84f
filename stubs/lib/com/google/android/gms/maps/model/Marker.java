// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker, returned by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng mPosition;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
	}

	public LatLng getPosition() {
		return mPosition;
	}
}
