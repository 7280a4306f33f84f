/*
 * Declares the Activity methods shared code needs, so it can launch, finish and reach the
 * application.
 */
package com.evvobex.swipehqc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

public interface IActivityCommon {
	public Application getApplication();
	public void startActivity(Intent intent);
	public Context getApplicationContext();
	public void finish();
}
