package com.evvobex.swipehqc;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Basic activity type for all swipe activities to inherit from.
 * Does the following:
 * 1. Centralizes security features.
 * 2. Initialize the activity's theme appropriately.
 */
public class SwipeSecureFragmentActivityBase extends SherlockFragmentActivity implements IActivityCommon {

    /**
     * Mirrors SwipeSecureActivityBase for fragment activities by delegating to its static helpers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SwipeSecureActivityBase.initThemeAndLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SwipeSecureActivityBase.onResumeChecks(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Passes the application context, which deleteCredentials casts to MyApplication.
        SwipeAppSecurity.secureApp(this.getApplicationContext());

    }
}
