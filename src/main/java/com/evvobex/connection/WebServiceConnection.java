package com.evvobex.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts form parameters to a URL on a background thread and reports to the given Handler:
 * what DID_START when the request starts, DID_ERROR when no response could be read, and
 * DID_SUCCEED with the response body String as obj. The API's own status is in that body
 * (response_code), so any HTTP status that comes with a body is reported as DID_SUCCEED.
 */
public class WebServiceConnection {
	public static final String TAG = "WebServiceConnection";

	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private static final int TIMEOUT_MS = 30000;

	private final Handler mHandler;

	public WebServiceConnection(Handler handler) {
		mHandler = handler;
	}

	public void post(final String url, final List<NameValuePair> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendMessage(Message.obtain(mHandler, DID_START));
				try {
					String body = doPost(url, params);
					mHandler.sendMessage(Message.obtain(mHandler, DID_SUCCEED, body));
				} catch (Exception e) {
					Log.e(TAG, "post to " + url + " failed: " + e);
					mHandler.sendMessage(Message.obtain(mHandler, DID_ERROR, e));
				}
			}
		}, TAG).start();
	}

	private static String doPost(String url, List<NameValuePair> params) throws IOException {
		String boundary = "----WebServiceConnection" + System.currentTimeMillis();
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		boolean hasFile = false;
		// A value that names an existing file (uploadSignature's png) is sent as that file's
		// content, as a multipart/form-data file part.
		if (params != null) {
			for (NameValuePair pair : params) {
				File file = pair.getValue() == null ? null : new File(pair.getValue());
				hasFile |= file != null && file.isFile();
				multipart.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\""
						+ (file != null && file.isFile() ? "; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream" : "")
						+ "\r\n\r\n").getBytes("UTF-8"));
				if (file != null && file.isFile()) {
					try (InputStream in = new FileInputStream(file)) {
						copy(in, multipart);
					}
				} else {
					multipart.write((pair.getValue() == null ? "" : pair.getValue()).getBytes("UTF-8"));
				}
				multipart.write("\r\n".getBytes("UTF-8"));
			}
			multipart.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		}
		StringBuilder form = new StringBuilder();
		if (params != null) {
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				form.append('=');
				form.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
		}
		byte[] payload = hasFile ? multipart.toByteArray() : form.toString().getBytes("UTF-8");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", hasFile ? "multipart/form-data; boundary=" + boundary
					: "application/x-www-form-urlencoded; charset=UTF-8");
			connection.setFixedLengthStreamingMode(payload.length);
			OutputStream out = connection.getOutputStream();
			out.write(payload);
			out.close();

			int status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + status + " with no body");
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			copy(in, bytes);
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
