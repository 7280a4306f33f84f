// Stand-in for Crashlytics (not served by any registry): reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}

	public static void setUserIdentifier(String identifier) {
	}
}
