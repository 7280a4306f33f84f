package com.evvobex.swipehqc;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Basic activity type for all swipe activities to inherit from.
 * Implements the following:
 * 1. Centralizes security features.
 * 2. Initialize the activity's theme appropriately.
 *
 * Any activity that wants to perform security checks upon resume,
 * and to secure the app when it goes to the background, should extend this
 * class.  That means pretty much any activity unless it particularly doesn't
 * want to force the user to reenter the login PIN.
 *
 * This class extends ActionBarSherlock's preference activity.
 */
public class SwipeSecurePreferenceActivity extends SherlockPreferenceActivity implements IActivityCommon {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and locale must be applied here, before any preference views are created.
        SwipeSecureActivityBase.initThemeAndLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the same resume checks as the other bases, so a preference screen can lock the app
        // or launch a pending transaction.
        SwipeSecureActivityBase.onResumeChecks(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The application context is required because deleteCredentials casts it to MyApplication.
        SwipeAppSecurity.secureApp(this.getApplicationContext());

    }
}
