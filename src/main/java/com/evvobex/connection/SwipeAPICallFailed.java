/*
 * Holds the RetrofitError from a failed Swipe API call.
 */
package com.evvobex.connection;

import retrofit.RetrofitError;

public class SwipeAPICallFailed {
	public RetrofitError error;
	
	public SwipeAPICallFailed(RetrofitError error) {
		this.error = error;
	}
	
	
}
