// Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer; only the member the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/** Returns 0, Play services' ConnectionResult.SUCCESS: the stand-in needs no set-up. */
	public static int initialize(Context context) {
		return 0;
	}
}
