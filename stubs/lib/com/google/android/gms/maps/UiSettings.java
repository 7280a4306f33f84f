// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings; only the member the app calls.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	/**
	 * Ignored here; Play services shows or hides the my-location button.
	 */
	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
