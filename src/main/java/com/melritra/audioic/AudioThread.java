/*
 * Runs a Looper thread that hosts the ServerHandler commands are posted to. getHandler() waits on
 * a one-shot latch that run() releases right after creating the server, so callers get it only
 * once it exists, unless the wait is interrupted.
 */
package com.melritra.audioic;

import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

class AudioThread extends Thread {
	
	private static final String TAG = AudioThread.class.getSimpleName();
	private AudioHandler handler;
	private ServerHandler server;
	private final CountDownLatch handlerInitLatch;
	
	public AudioThread(AudioHandler handler) {
		this.handler = handler;
		handlerInitLatch = new CountDownLatch(1);
	}
	
	//等待server创建后返回
	public ServerHandler getHandler() {
		try {
			handlerInitLatch.await();
		} catch (InterruptedException ie) {
			// Ignore
		}
		return server;
	}
	
	@Override
	public void run() {
		
		Log.d(TAG, "Thread Enter");

		Looper.prepare();
		
		server = new ServerHandler(handler);
		handlerInitLatch.countDown();
		//轮询Handler消息队列
		Looper.loop();
		// Logged only after Looper.loop() returns, when this thread's looper has quit.
		Log.d(TAG, "Thread Exit");		
		super.run();
	}
	
}
