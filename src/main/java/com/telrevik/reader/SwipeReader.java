package com.telrevik.reader;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.melritra.audioic.AudioHandler;
import com.melritra.audioic.AudioMessager;

/**
 * SwipeReader
 * drives the audio-jack reader through the com.melritra.audioic driver and reports to a
 * SwipeReaderHandler. Create it on a thread with a Looper (the callbacks arrive there).
 */
public class SwipeReader {
	private static final String TAG = "SwipeReader";

	// the driver times a command out after 15 s; a timeout is stale if the device answered since
	private static final long OVERTIME_MS = 15000;
	private static final int STATE_OK = 0xAA;

	private final Context context;
	private final ReaderHandler readerHandler;
	private SwipeReaderHandler handler = null;
	private AudioMessager messager = null;

	private volatile boolean configured = false;
	private volatile boolean stopping = false;
	private volatile long lastReplyTime = 0;
	private boolean verboseLogging = false;

	public SwipeReader(Context context) {
		this.context = context.getApplicationContext();
		readerHandler = new ReaderHandler();
	}

	public void setHandler(SwipeReaderHandler handler) {
		this.handler = handler;
	}

	public boolean isDeviceConfigured() {
		return configured;
	}

	public void setVerboseLogging(boolean yes) {
		verboseLogging = yes;
	}

	/**
	 * starts the audio threads; configuration follows on power-on and ends in onStartSuccess or onStartFailure
	 */
	public synchronized void startDevice() {
		stopping = false;
		if (messager == null) {
			// an AudioMessager cannot be started again once stopped
			messager = new AudioMessager(readerHandler);
		}
		messager.startDevice();
	}

	public synchronized void shutdownDevice() {
		stopping = true;
		configured = false;
		if (messager != null) {
			messager.stopDevice();
		}
	}

	public synchronized void checkBattery() {
		if (messager != null) {
			messager.GetBattery();
		}
	}

	public synchronized void getVersion() {
		if (messager != null) {
			messager.getVersion();
		}
	}

	public synchronized void testCard() {
		if (messager != null) {
			messager.TestCard();
		}
	}

	public synchronized void powerOnICC() {
		if (messager != null) {
			messager.PowerOnIC();
		}
	}

	public synchronized void powerOffICC() {
		if (messager != null) {
			messager.PowerOffIC();
		}
	}

	public synchronized void apduCommand(byte[] apdu) {
		if (messager != null) {
			messager.ApduCmd(apdu);
		}
	}

	private synchronized void dropMessager() {
		configured = false;
		messager = null;
	}

	private class ReaderHandler extends AudioHandler {
		// state byte of the reply being handled (AudioHandler passes on only its data)
		private int lastState = 0;

		@Override
		public void handleMessage(Message msg) {
			lastState = msg.arg1;
			if (msg.what != 0) {
				lastReplyTime = System.currentTimeMillis();
			}
			super.handleMessage(msg);
		}

		@Override
		public Context getMyContext() {
			return context;
		}

		@Override
		protected void onPowerOn() {
			Log.i(TAG, "onPowerOn(): configuring, saved config " + GetConfigArg());
			synchronized (SwipeReader.this) {
				if (messager != null) {
					messager.executeConfig();
				}
			}
		}

		@Override
		protected void onStartSuccess() {
			Log.i(TAG, "onStartSuccess()");
			if (stopping) {
				// shutdown was asked for while the device was starting
				shutdownDevice();
				return;
			}
			configured = true;
			if (handler != null) {
				handler.onStartSuccess();
			}
		}

		@Override
		protected void onStartFailure() {
			Log.i(TAG, "onStartFailure()");
			dropMessager();
			if (!stopping && handler != null) {
				handler.onStartFailure();
			}
		}

		@Override
		protected void handleStopResult() {
			Log.i(TAG, "handleStopResult()");
			dropMessager();
		}

		@Override
		protected void handleOvertime() {
			if (stopping || System.currentTimeMillis() - lastReplyTime < OVERTIME_MS) {
				// a reply came after the timed-out command was sent: a stale timer
				return;
			}
			Log.i(TAG, "handleOvertime(): device does not answer");
			if (handler != null) {
				handler.onDeviceFailure();
			}
		}

		@Override
		protected void handleGetVersionResult(String msg) {
			if (handler != null) {
				handler.onGetVersion(msg.replace("\0", "").trim());
			}
		}

		@Override
		protected void handleGetKsnResult(byte[] msg) {
			if (handler != null) {
				handler.onGetKSN(msg);
			}
		}

		@Override
		protected void handleSetKSN(int msg) {
			Log.i(TAG, "handleSetKSN(): " + msg);
		}

		@Override
		protected void handlePowerOnICResult(byte[] msg) {
			if (handler != null) {
				handler.onPowerOnICC(lastState == STATE_OK, msg);
			}
		}

		@Override
		protected void handlePowerOffICResult(int msg) {
			if (verboseLogging) {
				Log.i(TAG, "handlePowerOffICResult(): " + Integer.toHexString(msg));
			}
		}

		@Override
		protected void handleApduCmdResult(byte[] msg) {
			if (handler == null) {
				return;
			}
			if (lastState == STATE_OK) {
				handler.onApduResponse(msg);
			} else {
				Log.i(TAG, "handleApduCmdResult(): failed, state " + Integer.toHexString(lastState));
				handler.onDeviceFailure();
			}
		}

		@Override
		protected void handleKeyboardCmdResult(byte[] msg) {
			Log.i(TAG, "handleKeyboardCmdResult()");
		}

		@Override
		protected void handleSelectKaZuoCmdResult(byte[] msg) {
			Log.i(TAG, "handleSelectKaZuoCmdResult()");
		}

		@Override
		protected void handleGetBatteryResult(byte[] msg) {
			if (handler != null) {
				handler.onCheckBattery(msg);
			}
		}

		@Override
		protected void handleTestCardResult(byte[] msg) {
			if (handler != null) {
				handler.onTestCard(msg);
			}
		}

		@Override
		protected void handleSetLEDResult(int msg) {
			Log.i(TAG, "handleSetLEDResult(): " + msg);
		}

		@Override
		protected void onSwipeCompleted(com.melritra.audioic.CardData cardData) {
			if (handler != null) {
				handler.onSwipe(new CardData(cardData));
			}
		}

		@Override
		protected void onSwipeError(int state) {
			Log.i(TAG, "onSwipeError(): state " + Integer.toHexString(state));
			if (handler != null) {
				handler.onSwipe(new CardData(null));
			}
		}
	}
}
