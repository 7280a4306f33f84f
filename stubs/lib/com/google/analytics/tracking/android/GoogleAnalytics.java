// Stand-in for Google Analytics' GoogleAnalytics (not served by any registry): sends nothing, so opting out changes nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return INSTANCE;
	}

	public void setAppOptOut(boolean optOut) {
	}
}
