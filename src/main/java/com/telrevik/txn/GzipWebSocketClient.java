package com.telrevik.txn;

import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.message.BasicNameValuePair;

/**
 * GzipWebSocketClient
 * sends each text message as a gzip-compressed binary frame and hands the listener the
 * decompressed bytes of each binary frame it receives
 */
public class GzipWebSocketClient extends WebSocketClient {

	public GzipWebSocketClient(URI uri, final Listener listener, List<BasicNameValuePair> extraHeaders) {
		super(uri, new Listener() {
			@Override
			public void onConnect() {
				listener.onConnect();
			}

			@Override
			public void onMessage(String message) {
				listener.onMessage(message);
			}

			@Override
			public void onMessage(byte[] data) {
				try {
					listener.onMessage(gunzip(data));
				} catch (IOException ex) {
					Log.e("GzipWebSocketClient", "onMessage(): " + ex.toString());
					listener.onError(ex);
				}
			}

			@Override
			public void onDisconnect(int code, String reason) {
				listener.onDisconnect(code, reason);
			}

			@Override
			public void onError(Exception error) {
				listener.onError(error);
			}
		}, extraHeaders);
	}

	@Override
	public void send(String data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			gzip.write(data.getBytes("UTF-8"));
			gzip.close();
			send(bytes.toByteArray());
		} catch (IOException ex) {
			Log.e("GzipWebSocketClient", "send(): " + ex.toString());
		}
	}

	private static byte[] gunzip(byte[] data) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = gzip.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		gzip.close();
		return out.toByteArray();
	}
}
