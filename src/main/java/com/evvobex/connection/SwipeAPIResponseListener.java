/*
 * Base listener with empty success, error and complete hooks, so subclasses override only what
 * they need.
 */
package com.evvobex.connection;

import org.json.JSONObject;

public class SwipeAPIResponseListener {
	public void success(JSONObject data) {
	}
	
	public void error(int code, String humanReadableMessage) {
	}
	
	public void complete() {
	}
}
