// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served
// by a Maven registry in a form this code can use); only the member the app calls.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/**
	 * The real method returns the licence text of the Play services libraries; the stand-in has
	 * none of its own.
	 */
	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "This build uses local stand-ins for Google Play services and has no further open source licence text.";
	}
}
