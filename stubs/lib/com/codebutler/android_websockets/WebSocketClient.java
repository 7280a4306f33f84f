// Stand-in for com.codebutler.android_websockets.WebSocketClient (the android-websockets library by
// Eric Butler, not on any registry): same constructor, connect/disconnect/send and Listener; the
// socket work is handed to Java-WebSocket (org.java-websocket:Java-WebSocket). wss:// uses the
// JVM's default TLS context.
package com.codebutler.android_websockets;

import android.util.Log;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketClient {
	private static final String TAG = "WebSocketClient";

	private final URI mURI;
	private final Listener mListener;
	private final Map<String, String> mExtraHeaders = new HashMap<String, String>();
	private org.java_websocket.client.WebSocketClient mClient;

	public interface Listener {
		public void onConnect();
		public void onMessage(String message);
		public void onMessage(byte[] data);
		public void onDisconnect(int code, String reason);
		public void onError(Exception error);
	}

	public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
		mURI = uri;
		mListener = listener;
		if (extraHeaders != null) {
			for (BasicNameValuePair header : extraHeaders) {
				mExtraHeaders.put(header.getName(), header.getValue());
			}
		}
	}

	/**
	 * Connects on a background thread; the Listener hears the outcome. Each call opens a new socket.
	 */
	public synchronized void connect() {
		if (mClient != null && mClient.isOpen()) {
			return;
		}
		mClient = new org.java_websocket.client.WebSocketClient(mURI, mExtraHeaders) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mListener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				mListener.onMessage(message);
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] data = new byte[bytes.remaining()];
				bytes.get(data);
				mListener.onMessage(data);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				// a socket that never opened has already reported through onError
				if (code != CloseFrame.NEVER_CONNECTED) {
					mListener.onDisconnect(code, reason);
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e(TAG, "WebSocket error", ex);
				mListener.onError(ex);
			}
		};
		mClient.connect();
	}

	public synchronized void disconnect() {
		if (mClient != null) {
			mClient.close();
		}
	}

	public synchronized void send(String data) {
		mClient.send(data);
	}

	public synchronized void send(byte[] data) {
		mClient.send(data);
	}
}
