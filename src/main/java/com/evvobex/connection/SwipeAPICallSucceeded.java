/*
 * Pairs the parsed SwipeResponse with the raw Retrofit Response of a successful Swipe API call.
 */
package com.evvobex.connection;

import retrofit.client.Response;

public class SwipeAPICallSucceeded {
	
	public SwipeResponse swipeResponse;
	public Response response;
	
	public SwipeAPICallSucceeded(SwipeResponse swipeResponse, Response response) {
		this.swipeResponse = swipeResponse;
		this.response = response;
	}
}
