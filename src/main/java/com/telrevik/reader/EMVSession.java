package com.telrevik.reader;

import android.util.Log;

/**
 * EMVSession
 * the session the card-processing server opens for each transaction (its CONNECT message).
 * APDUs travel in clear in both directions, so the session is only kept for the log.
 */
public class EMVSession {

	private static String session = null;

	public static void CreateSession(String sess) {
		session = sess;
		Log.i("EMVSession", "Session: " + session);
	}
}
