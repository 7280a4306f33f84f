package com.telrevik.reader;

/**
 * SwipeReaderHandler
 * callbacks of SwipeReader, all delivered on the thread that created the SwipeReader
 */
public interface SwipeReaderHandler {

	public void onStartFailure();

	public void onDeviceFailure();

	public void onStartSuccess();

	public void onCheckBattery(byte[] batteryData);

	public void onPowerOnICC(boolean success, byte[] atrResponse);

	public void onApduResponse(byte[] apduResponse);

	public void onSwipe(CardData magData);

	public void onTestCard(byte[] testResult);

	public void onGetKSN(byte[] ksn);

	public void onGetVersion(String version);
}
