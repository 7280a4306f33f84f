/*
 * Receives result messages on its Handler thread and turns each one into a call to an abstract
 * callback that a subclass implements, picking the callback by msg.what. The payload is unpacked
 * per result code: some results pass msg.obj cast to byte[], String, Boolean or CardData, others
 * pass msg.arg1. Start results are split into success or failure by arg1, and swipe results by
 * whether a CardData object came with the message. The power-on result also records a flag that
 * subclasses read back through GetConfigArg.
 */
package com.melritra.audioic;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melritra.audioic.Messages.Result;

/**
 * AudioHandler
 * send cmd and receive cmd respone
 */
public abstract class AudioHandler extends Handler {
	/**
	 * Holds the Boolean from the latest power-on result; it stays false until one arrives.
	 */
	private boolean bConfig = false;
	
	@Override
	public void handleMessage(Message msg) {
		// Each case casts msg.obj to the type its result carries, so a payload of another type
		// throws ClassCastException on this handler's thread.
		switch (msg.what) {
			case Result.RESULT_START:// start
				handleStartResult(msg);
				break;
			case Result.RESULT_STOP:// stop
				handleStopResult();
				break;
			// The literal 0 sits beside the Result constants as a case label, so none of the
			// constants listed here can equal 0.
			case 0:// timeout
				handleOvertime();
				break;
			case Result.RESULT_POWER_ON:// config
				// Unboxing needs a non-null Boolean in msg.obj; a null throws
				// NullPointerException.
				bConfig = (Boolean)msg.obj;
				onPowerOn();
				break;
			case Result.RESULT_GET_VERSION:// version
				// The version bytes are decoded with the platform default charset.
				handleGetVersionResult(new String((byte[])msg.obj));
				break;
			case Result.RESULT_GET_KSN:// get KSN
				handleGetKsnResult((byte[])msg.obj);
				break;
			case Result.RESULT_SET_KEY_KSN:// set KSN
				handleSetKSN(msg.arg1);
				break;
			case Result.RESULT_GET_CARD_DATA:// swipe
				handleGetCardDataResult(msg);
				break;

			case Result.RESULT_POWERON_IC:// powerOnIC
				handlePowerOnICResult((byte[])msg.obj);
				break;
			case Result.RESULT_POWEROFF_IC:// powerOffIC
				handlePowerOffICResult(msg.arg1);
				break;		
			case Result.RESULT_APDU_IC:// ApduCmd
				handleApduCmdResult((byte[])msg.obj);
				break;
			case Result.RESULT_KEYBOARD_CMD:// keyboard
				handleKeyboardCmdResult((byte[])msg.obj);
				break;
			case Result.RESULT_KAZUO_SELECT:// ka zuo select
				handleSelectKaZuoCmdResult((byte[])msg.obj);
				break;
			case Result.RESULT_GET_BATTERY:// getBattery
				handleGetBatteryResult((byte[])msg.obj);
				break;
			case Result.RESULT_TEST_CARD:// TestCard
				handleTestCardResult((byte[])msg.obj);
				break;
			case Result.RESULT_SET_LED:// SetLED
				handleSetLEDResult(msg.arg1);
				break;
			default:
				break;
		}
		super.handleMessage(msg);
	}
	
	protected abstract void handleOvertime();
	
	protected abstract void handleGetVersionResult(String msg);
	
	protected abstract void handleGetKsnResult(byte[] msg);
	
	protected abstract void handleSetKSN(int msg);
	
	protected abstract void handlePowerOnICResult(byte[] msg);
	
	protected abstract void handlePowerOffICResult(int msg);
	
	protected abstract void handleApduCmdResult(byte[] msg);
	
	protected abstract void handleKeyboardCmdResult(byte[] msg);

	protected abstract void handleSelectKaZuoCmdResult(byte[] msg);
	
	protected abstract void handleGetBatteryResult(byte[] msg);
	
	protected abstract void handleTestCardResult(byte[] msg);
	
	protected abstract void handleSetLEDResult(int msg);

	/**
	 * An arg1 of 0 means the start succeeded; any other value, negatives included, is reported as
	 * a failure.
	 */
	private void handleStartResult(Message msg) {
		if (0 == msg.arg1) {
			onStartSuccess();
		} else {
			onStartFailure();
		}
	}
	
	protected abstract void onStartSuccess();

	protected abstract void onStartFailure();
	
	protected abstract void onPowerOn();
	
	protected abstract void handleStopResult();
	
	public abstract Context getMyContext();

	private void handleGetCardDataResult(Message msg) {
		CardData cardData = (CardData) msg.obj;

		// A null obj marks a failed swipe, and arg1 then carries the error code.
		if (null != cardData) {
			onSwipeCompleted(cardData);
		} else {		
			onSwipeError(msg.arg1);
		}
	}

	protected abstract void onSwipeError(int msg);

	protected abstract void onSwipeCompleted(CardData cardData);
	
	protected boolean GetConfigArg() {
		return bConfig;
	}
	
}
