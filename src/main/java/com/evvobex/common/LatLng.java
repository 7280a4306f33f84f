/*
 * Stores an immutable latitude and longitude pair. It converts the pair to and from a "lat,lng"
 * string and can build one from an Android Location.
 */
package com.evvobex.common;

import android.location.Location;

import java.io.Serializable;

/**
 * Lightweight equivalent of the Google Maps LatLng class that is serialisable (i.e. does not have a Parcelable implementation).
 */
public class LatLng implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -2630473574098890026L;
	
	public final double latitude;
	public final double longitude;
	
	public LatLng(double aLatitude, double aLongitude) {
		latitude = aLatitude;
		longitude = aLongitude;
	}
	
	@Override
	public String toString() {
		return toCommaDelimitedString();
	}
	
	/**
	 * Uses default double formatting, so 51.5 and -0.12 give "51.5,-0.12", which
	 * fromCommaDelimitedString parses back.
	 */
	public String toCommaDelimitedString() {
		return latitude+","+longitude;
	}
	
	/**
	 * Returns null for null input, for fewer than two comma-separated parts, or for a part that
	 * isn't a number; parts after the second are ignored, so "1,2,3" yields (1.0, 2.0).
	 */
	public static LatLng fromCommaDelimitedString(String str) {
		LatLng result = null;
		if (str != null) {
			String[] latlng = str.split(",");
			if (latlng.length >= 2) {
				try {
					double latitude = Double.parseDouble(latlng[0]);
					double longitude = Double.parseDouble(latlng[1]);

					result = new LatLng(latitude, longitude);
				} catch (NumberFormatException ex) {}	
			}
		}
		
		return result;
	}
	
	public static LatLng fromLocation(Location location) {
		// A null Location maps to null instead of throwing.
		return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
	}
}
