/*
 * Posts commands to a background audio thread: it owns one AudioThread, starts it once, and sends
 * each command as a message to the ServerHandler that thread creates. startDevice must run first,
 * since it fetches that handler and sends the START message. Every other command first checks that
 * the thread is alive and is dropped without notice otherwise. Commands carry their data in the
 * message: nothing, an int in arg1, or an object such as a byte array, a KeyKsn or a boxed
 * Boolean.
 */
package com.melritra.audioic;

import com.melritra.audioic.Messages.Instruction;

public class AudioMessager {
	
	//audio线程实体
	private AudioThread thread;
	//audio的handler
	private ServerHandler server;
	//标志是小票机还是POS机
	private boolean bCardReaderType;
	/**
	 * True only after SetCardReaderType has been called; both flags travel together in the START
	 * message.
	 */
	private boolean bSetValue;	
	
	public AudioMessager(AudioHandler handler) {
		thread = new AudioThread(handler);
		bCardReaderType = true;
		//半孔立着时的标志
		bSetValue = false;
	}
	/**
	 * 半孔立着时，手动设置是小票机还是POS机
	 * @param bValue 
	 */
	public void SetCardReaderType(boolean bValue) {
		// These flags are only read by startDevice, so this must be called before it to take
		// effect.
		bSetValue = true;
		bCardReaderType = bValue;
	}
	
	/**
	 * AudioThread的启动
	 */
	public void startDevice() {
		// getHandler blocks until the thread has built its ServerHandler, so START is only sent
		// once server is set.
		if (!thread.isAlive()) {
			//启动AudioThread
			thread.start();
			//通过AudioThread,获得线程间通信方式，即get得到的是ServerHandler对象
			server = thread.getHandler();
			//半孔的标志
			Boolean[] bObjs = { bSetValue, bCardReaderType };
			//发btObjs
			sendMessage(Instruction.START, bObjs);
		}
	}
	/**
	 * power
	 */
	public void executeConfig() {
		if (thread.isAlive()) {
			sendMessage(Instruction.CONFIG);
		}
	}
	/**
	 * 手动停止
	 */
	public void stopDevice() {
		if (thread.isAlive()) {
			sendMessage(Instruction.STOP);
		}
	}
	/**
	 * 获取版本
	 */
	public void getVersion() {
		if (thread.isAlive()) {
			sendMessage(Instruction.GET_VERSION);
		}
	}
	/**
	 * 硬件复位cmd
	 */
	public void outageCmd() {
		if (thread.isAlive()) {
			sendMessage(Instruction.OUTAGE_CMD);
		}
	}
	/**
	 * 获取KSN
	 */
	public void getKsn() {
		if (thread.isAlive()) {
			sendMessage(Instruction.GET_KSN);
		}
	}
	/**
	 * 设置KSN
	 * @param ksn
	 */
	public void setKsn(KeyKsn ksn) {
		if (thread.isAlive()) {
			sendMessage(Instruction.SET_KEY_KSN, ksn);
		}
	}
	/**
	 * 设置限定时间
	 * @param time
	 */
	public void waitForSwipe(int time) {
		if (thread.isAlive()) {
			// The time limit travels in arg1, and arg2 is -1.
			sendMessage(Instruction.GET_CARD_DATA, time, -1);
		}
	}

	// power on IC
	public void PowerOnIC() {
		if (thread.isAlive()) {
			sendMessage(Instruction.POWERON_IC);
		}
	}

	// power off IC
	public void PowerOffIC() {
		if (thread.isAlive()) {
			sendMessage(Instruction.POWEROFF_IC);
		}
	}

	// ApduCmd
	public void ApduCmd(byte[] pszCmd) {
		if (thread.isAlive()) {
			sendMessage(Instruction.APDU_IC, pszCmd);
		}
	}
	
	// KaZuoCmd
	public void SelectKaZuoCmd(byte[] pszCmd) {
		if (thread.isAlive()) {
			sendMessage(Instruction.KAZUO_SELECT ,pszCmd);
		}
	}
	
	// KeyboardCmd
	public void KeyboardCmd(byte[] pszCmd) {
		if (thread.isAlive()) {
			sendMessage(Instruction.KEYBOARD_CMD ,pszCmd);
		}
	}

	// get power level
	public void GetBattery() {
		if (thread.isAlive()) {
			sendMessage(Instruction.GET_BATTERY);
		}
	}

	// test card state
	public void TestCard() {
		if (thread.isAlive()) {
			sendMessage(Instruction.TEST_CARD);
		}
	}

	// set LED
	public void SetLED(boolean bswitch) {
		if (thread.isAlive()) {
			sendMessage(Instruction.SET_LED, new Boolean(bswitch));
		}
	}

	/**
	 * POWER ON
	 * @param bswitch
	 */
	public void powerOn(boolean bswitch) {
		if (thread.isAlive()) {
			// Despite the method name, this sends the SET_VOLUME instruction with the flag, not
			// CONFIG.
			sendMessage(Instruction.SET_VOLUME, new Boolean(bswitch));
		}
	}
	
	/**
	 * These overloads use server directly, and it stays null until startDevice has fetched it.
	 */
	private void sendMessage(int what) {
		server.sendEmptyMessage(what);
	}

	private void sendMessage(int what, int arg1, int arg2) {
		//消息头，arg1 arg2
		server.obtainMessage(what, arg1, arg2).sendToTarget();
	}

	private void sendMessage(int what, Object obj) {
		server.obtainMessage(what, obj).sendToTarget();
	}
	
}
