/*
 * Wraps a full-screen, untitled Dialog that shows a status message while work runs. The
 * constructor builds the dialog but does not show it. showActivityIndicator displays it, and
 * stopActivityIndicator dismisses it and drops the reference, after which busy reports false.
 */
package com.evvobex.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telrevik.swipehqc.R;

public class ActivityIndicator {

	private Activity activity;
	private Dialog dialog;
	private String status;
	private boolean cancellable;
	
	public ActivityIndicator(Activity activity, String status, boolean cancellable) {
		this.activity = activity;
		this.status = status;
		this.cancellable = cancellable;
		
		// The dialog is built only here, so once stopActivityIndicator clears it, a new
		// ActivityIndicator is needed to show it again.
		dialog = new Dialog(activity, R.style.ActivityIndicator);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activityindicator);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The layout must contain a TextView with id activityStatusTxt, otherwise findViewById
		// returns null and setText throws.
		TextView activityStatusTxt = (TextView) dialog.findViewById(R.id.activityStatusTxt);
		activityStatusTxt.setText(status);
		dialog.setCancelable(cancellable);
	}
	
	public void stopActivityIndicator() {
		if (dialog != null) {
			// Any exception from dismiss is swallowed so the reference below is still cleared.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				// Ignore.
			}
			dialog = null;
		}
	}
	
	/**
	 * True from construction until stopActivityIndicator runs, whether or not the dialog is
	 * visible.
	 */
	public boolean busy() {
		return (dialog != null) ? true: false;
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	public void showActivityIndicator() {
		dialog.show();
	}
}
