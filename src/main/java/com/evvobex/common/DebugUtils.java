/*
 * Holds a debug-build flag set to false and a demo-account helper whose body does nothing.
 */
package com.evvobex.common;

import android.widget.EditText;
import android.widget.Spinner;

public class DebugUtils {

	public static final boolean IS_DEBUG_BUILD = false;
	
	public static void addDemoAccountsIfDebugging(Spinner regionSpinnerCompat, EditText emailEditText, EditText passwordEditText) {
	}
}
