/*
 * Drives a card-reader payment as a state machine that joins the reader's callbacks to a
 * web-socket conversation with the EMV server. startTransaction runs a battery check, then a
 * background thread polls for an inserted chip card while the reader may also report a swipe;
 * either event opens the socket, and onConnect sends the start message. The server then steers the
 * card through the socket (power up, APDU commands, application choice), and each reader answer is
 * relayed back until a status or fault message closes the socket and powers the card down. Results
 * and errors reach the app through SwipeHandler, and txnType and txnStatus are the shared state
 * every callback consults.
 */
package com.telrevik.txn;

import android.content.Context;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.telrevik.common.Prof;
import com.telrevik.reader.CardData;
import com.telrevik.reader.EMVSession;
import com.telrevik.reader.SwipeReader;
import com.telrevik.reader.SwipeReaderHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Swipe implements SwipeReaderHandler {
	
	public static final String ACCT_TYPE_CREDIT = "Credit";
	public static final String ACCT_TYPE_SAVINGS = "Savings";
	public static final String ACCT_TYPE_CHEQUE = "ChequeDebit";
	public static final String ACCT_TYPE_DEFAULT = "Default";

	public static final String STATUS_APPROVED = "APPROVED";
	public static final String STATUS_USECHIPCARD = "USECHIPCARD";
	public static final String STATUS_PROCESSING = "PROCESSING";
	public static final String STATUS_PROCESSINGERROR = "PROCESSINGERROR";
	public static final String STATUS_DECLINED = "DECLINED";
	public static final String STATUS_NOTACCEPTED = "NOTACCEPTED";
	public static final String STATUS_INVALIDMAGDATA = "INVALIDMAGDATA";
	public static final String STATUS_BATTCRITICAL = "BATTCRITICAL";
	public static final String STATUS_DEVICEERROR = "DEVICEERROR";
	
	public static final String TXN_STATUS = "status";
	public static final String TXN_AMOUNT = "amount";
	public static final String TXN_TIME = "time";
	public static final String TXN_AID = "AID";
	public static final String TXN_MASKED_PAN = "PAN";
	public static final String TXN_SELECTED_APPLICATION = "selectedApplication";
	public static final String TXN_NAME_ON_CARD = "nameOnCard";
	public static final String TXN_EXPIRY_DATE = "expiryDate";

	public enum BATT_STATUS {
		CRITICAL,
		LOW,
		MEDIUM,
		HIGH,
		ERROR
	}
	
	/**
	 * Receives socket events. normalShutdown marks a disconnect that this class started itself, so
	 * onDisconnect and onError stay quiet instead of reporting a second processing error.
	 */
	private class WebSocketHandler implements WebSocketClient.Listener
	{
		private boolean normalShutdown = false;

		@Override
		public void onConnect() {
			Log.i("WebSocket", "Websocket connection opened: " + emvServer);
			normalShutdown = false; // a new transaction's connection: its loss is an error again

			// Only a connection opened while a transaction is STARTED sends a start message, and
			// moving to PROCESSING first means a later onConnect sends nothing. txnType picks the
			// EMV or MAG form, and the MAG form needs the magCardData set by onSwipe.
			if (txnStatus == TXN_STAGE_STARTED && txnType == TXN_TYPE_EMV) {
				Log.i("WebSocket", "Starting EMV transaction: " + String.valueOf(txnAmount));
				txnStatus = TXN_STAGE_PROCESSING;
				sendSocketMessage(messageFactory.createStartEMVTransactionMessage(txnAmount, acctType, terminalProfile, isCardHolderConfirmation, txParams));
			}
			else if (txnStatus == TXN_STAGE_STARTED && txnType == TXN_TYPE_MAG) {
				Log.i("WebSocket", "Starting MAG transaction: " + String.valueOf(txnAmount));
				txnStatus = TXN_STAGE_PROCESSING;
				sendSocketMessage(messageFactory.createStartMAGTransactionMessage(txnAmount, magCardData, txParams));
			}
		}

		@Override
		public void onMessage(String message) {
			if (VERBOSE_LOGGING) {
				Log.i("WebSocket", "Message In: " + message);
			}
		}

		@Override
		public void onMessage(byte[] data) {
			try
			{
				// Binary frames are read as UTF-8 JSON. Any parse failure, missing required field
				// or bad key lands in the catch below and ends the transaction.
				String dataIn = new String(data, "UTF-8");

				if (VERBOSE_LOGGING) {
					Log.i("WebSocket", "Message In: " + dataIn);
				}

				JSONObject message = new JSONObject(dataIn);

				switch (message.getInt("type"))
				{
				case SocketMessageFactory.Type.CONNECT:
				{
					// getString throws if "sess" is missing, which aborts the transaction through
					// the catch.
					String sessionStr = message.getString("sess");
					EMVSession.CreateSession(sessionStr);
					break;
				}
				case SocketMessageFactory.Type.POWER_UP: // ICC
					swipeReader.powerOnICC();
					break;
				case SocketMessageFactory.Type.APDU_CMD: {
					// optString returns an empty string for a missing field, so an absent or empty
					// command is reported as a processing error without touching the reader.
					String apduStr = message.optString("data");
					if (apduStr != null && !apduStr.isEmpty()) {
						// The hex text is turned into bytes and sent to the card. The answer comes
						// back through onApduResponse, which forwards it as APD_RSP.
						swipeReader.apduCommand(EMVTools.HexStringToByteArray(apduStr));
					}
					else {
						lastError = "onTextMessage(): empty APDU!";
						sendProcessingErrorEvent();
					}
					break;
				}
				case SocketMessageFactory.Type.STATUS_TXN: {
					Log.i("Transaction Status", message.optString("status"));

					// Stores the final result for getTransactionData. Fields the server omits
					// become empty strings, but selectedApplication uses getString, so a message
					// without it fails into the catch.
					transactionData.put(TXN_STATUS, message.optString(TXN_STATUS));
					transactionData.put(TXN_AMOUNT, message.optString(TXN_AMOUNT));
					transactionData.put(TXN_TIME, message.optString(TXN_TIME));
					// This value is read from "AID" but stored under the lowercase key "aid", so
					// callers look it up by that key rather than by TXN_AID.
					transactionData.put("aid", message.optString(TXN_AID));
					transactionData.put(TXN_MASKED_PAN, message.optString(TXN_MASKED_PAN));
					transactionData.put(TXN_SELECTED_APPLICATION, message.getString(TXN_SELECTED_APPLICATION));
					transactionData.put(TXN_NAME_ON_CARD, message.optString(TXN_NAME_ON_CARD));
					transactionData.put(TXN_EXPIRY_DATE, message.optString(TXN_EXPIRY_DATE));

					// Set before disconnecting so the resulting onDisconnect is not treated as a
					// lost connection.
					normalShutdown = true;

					socket.disconnect();
					swipeReader.powerOffICC();

					if (swipeHandler != null) {
						// The server's status string is passed on as is, and only after the socket
						// is closed and the card powered off.
						swipeHandler.transactionStatus(message.getString(TXN_STATUS));
					}
					break;
				}
				case SocketMessageFactory.Type.APP_SELECT: {
					// Once "type" is removed, every remaining key must be an integer index mapped
					// to a string; a non-numeric key throws in Integer.valueOf and aborts the
					// transaction. The TreeMap orders choices by index, so keys "2" and "1" come
					// out as 1, 2. The app answers through setSelectedApplication.
					message.remove("type");

					Iterator<?> keys = message.keys();
					Map<Integer,String> applications = new TreeMap<Integer,String>();

					while(keys.hasNext() ) {
						String key = (String)keys.next();
						applications.put(Integer.valueOf(key), message.getString(key));
					}

					if (swipeHandler != null) {
						swipeHandler.applicationSelection(applications);
					}
					break;
				}
				case SocketMessageFactory.Type.FAULT: {
					// Both branches shut down the same way; only lastError differs, carrying
					// either the server's fault text or a generic message.
					String faultStr = message.optString("data");
					if (faultStr != null && !faultStr.isEmpty()) {
						Log.i("FAULT", faultStr);
						lastError = "Transaction Fault: " + faultStr;
						normalShutdown = true;

						socket.disconnect();
						swipeReader.powerOffICC();

						sendProcessingErrorEvent();
					}
					else {
						lastError = "Transaction Fault: Generic";
						normalShutdown = true;

						socket.disconnect();
						swipeReader.powerOffICC();

						sendProcessingErrorEvent();
					}
				}
                    break;
				}
			} // if any of this fails, its a processing error
			catch (Exception ex)
			{
				// Cleanup here mirrors FAULT: the shutdown is marked normal, the socket closed and
				// the card powered off, then PROCESSINGERROR is reported, which also switches
				// chip-card checking off.
				Log.e("WebSocket", "onTextMessage(): " + ex.toString());
				ex.printStackTrace();
				lastError = "onTextMessage(): " + ex.toString();
				normalShutdown = true;

				socket.disconnect();
				swipeReader.powerOffICC();

				sendProcessingErrorEvent();
			}
		}

		@Override
		public void onDisconnect(int code, String reason) {
			// normalShutdown is false here only for a drop that no message handler started, such
			// as the server closing mid-transaction. In that case the app gets PROCESSINGERROR.
			if (!normalShutdown) {
				Log.i("WebSocket", "Websocket connection closed: " + emvServer);
				Log.i("WebSocket", String.valueOf(code) + ": " + reason);
			lastError = "onClose(): Connection lost to: " + emvServer;
			
			if (swipeHandler != null) {
				swipeHandler.transactionStatus(STATUS_PROCESSINGERROR);
			}
		}
		}

		@Override
		public void onError(Exception error) {
			// Errors after a deliberate disconnect are ignored. Otherwise the exception message is
			// kept in lastError and PROCESSINGERROR is reported.
			if (!normalShutdown) {
				Log.i("WebSocket", "Websocket ERROR: " + emvServer);
				Log.i("WebSocket", "Websocket ERROR: " + error.toString());

				lastError = "onError(): Websocket exception: " + error.getMessage();

				if (swipeHandler != null) {
					swipeHandler.transactionStatus(STATUS_PROCESSINGERROR);
				}
			}
		}
	}

	/**
	 * Polls the reader for an inserted card every CHIP_CARD_CHECK_FREQ milliseconds (1000 by
	 * default) while waitingForCard is true, and each answer arrives in onTestCard. Exceptions,
	 * including an interrupt during sleep, are logged and the loop goes on, so only clearing
	 * waitingForCard stops it.
	 */
	private class CardCheckerThread implements Runnable 
	{
		@Override
		public void run() {
			
			while (waitingForCard)
			{
				try
				{
					if (VERBOSE_LOGGING) {
						Log.i("CardCheckerThread", "testing card...");
					}
					
					swipeReader.testCard();
					Thread.sleep(CHIP_CARD_CHECK_FREQ);
				}
				catch (Exception ex) {
					Log.e("CardCheckerThread", ex.toString());
				}
			}
		}
	}
	
	/**
	 * Decides what the reader's next start or battery callback leads to: a chip transaction, a
	 * swipe transaction, a plain battery report or a version query.
	 */
	private static final int TXN_TYPE_EMV = 1;
	private static final int TXN_TYPE_MAG = 2;
	private static final int TXN_TYPE_BATTERYCHECK = 3;
	private static final int TXN_TYPE_VERSIONCHECK = 4;

	/**
	 * Transaction progress: INITIAL_BATT_CHECK while the opening battery check runs, STARTED while
	 * waiting for a card, and PROCESSING once the start message is sent. PENDING is txnStatus's
	 * initial value.
	 */
	private static final int TXN_STAGE_PENDING = 0;
	private static final int TXN_STAGE_INITIAL_BATT_CHECK = 1;
	private static final int TXN_STAGE_STARTED = 2;
	private static final int TXN_STAGE_PROCESSING = 3;

	private static final String USER_AGENT = "ReaderKitSDK ReaderKitCheckout_Android/1.2.3";

	private String emvServer = "";
	private int txnStatus = 0;
	private int txnType = TXN_TYPE_EMV;
	private double txnAmount = 0;
	private String acctType = ACCT_TYPE_DEFAULT;
	private String terminalProfile = "ACQUIRER";
	private boolean isCardHolderConfirmation = false;
	/**
	 * Filled by a STATUS_TXN message and cleared by startTransaction; getTransactionData hands out
	 * this same map.
	 */
	private Map<String,String> transactionData = new HashMap<String,String>();
	private Map<String,String> txParams = null;
	
	private SwipeReader swipeReader = null;
	private GzipWebSocketClient socket = null;
	private SocketMessageFactory messageFactory = null;
	private SwipeHandler swipeHandler = null;
	
	private String lastError = null;
	private boolean waitingForCard = false;
	private Thread cardCheckerThread = null;
	private CardData magCardData = null; // if mag, we hold card data until the server connection is open
	
	/**
	 * These settings are static, so the setters on any instance change them for every Swipe
	 * object.
	 */
	private static int CHIP_CARD_CHECK_FREQ = 1000;
	private static boolean VERBOSE_LOGGING = false;
	private static boolean BYPASS_CHIP_CHECK = false;
	private static boolean DEMO_MODE = false;

	/**
	 * The reader and socket are created once, and the same socket is connected again for each
	 * transaction. URI.create throws IllegalArgumentException for a malformed server URL.
	 */
	public Swipe(String emvServerURL, Context context)
	{
		emvServer = emvServerURL;
		
		messageFactory = new SocketMessageFactory();
		
		swipeReader = new SwipeReader(context);
		swipeReader.setHandler(this);
		
		List<BasicNameValuePair> extraHeaders = new ArrayList<BasicNameValuePair>();
		extraHeaders.add(new BasicNameValuePair("User-Agent", USER_AGENT));
  		socket = new GzipWebSocketClient(URI.create(emvServer), new WebSocketHandler(), extraHeaders );
	}
	
	public void setHandler(SwipeHandler handler)
	{
		swipeHandler = handler;
	}

	/**
	 *  start transaction
	 */
	public void startTransaction(double amount)
	{
		// Per-transaction state is reset before the reader is touched, so callbacks from this run
		// see the new amount, no card data and an empty result map.
		txnAmount = amount;
		magCardData =  null;
		txnType = TXN_TYPE_EMV; // a transaction starts with the battery check, whatever ran before
		
		txnStatus = TXN_STAGE_INITIAL_BATT_CHECK;
		lastError = null;
		transactionData.clear();
		
		// An unconfigured reader is started first and onStartSuccess then runs the battery check,
		// so both paths end in onCheckBattery with txnStatus at INITIAL_BATT_CHECK.
		if (!swipeReader.isDeviceConfigured()) {
			swipeReader.startDevice();
		}
		else {
			swipeReader.checkBattery();
		}
	}
	
	public void checkBatteryLevel() {
		// txnStatus is left unchanged, so the battery result is only reported, unless a
		// transaction's opening check is still pending, in which case it also starts the card
		// wait.
		txnType = TXN_TYPE_BATTERYCHECK;
		
		lastError = null;
		
		if (!swipeReader.isDeviceConfigured()) {
			swipeReader.startDevice();
		}
		else {
			swipeReader.checkBattery();
		}
	}
	
	public void getReaderVersion() {
		// After the device starts, onStartSuccess sees this type and asks for the version, which
		// arrives in onGetVersion.
		txnType = TXN_TYPE_VERSIONCHECK;

		lastError = null;
		
		if (!swipeReader.isDeviceConfigured()) {
			swipeReader.startDevice();
		}
		else {
			swipeReader.getVersion();
		}
	}
	
	public void setAccountType(String acct)
	{
		acctType = acct;
	}
	
	public void setCardHolderConfirmation(boolean yes)
	{
		isCardHolderConfirmation = yes;
	}
	
	public void setTerminalProfile(String profile)
	{
		terminalProfile = profile;
	}
	
	public void setTransactionParameters(Map<String,String> params)
	{
		// Held by reference and read when onConnect builds the start message, so changes to the
		// map up to that point are sent.
		txParams = params;
	}

	public void setVerboseLogging(boolean yes)
	{
		VERBOSE_LOGGING = yes;
		swipeReader.setVerboseLogging(yes);
	}

	public void setBypassChipCardChecking(boolean yes)
	{
		BYPASS_CHIP_CHECK = yes;
	}

	public void setDemoMode(boolean yes)
	{
		DEMO_MODE = yes;
	}

	public Map<String,String> getTransactionData()
	{
		// Null until a STATUS_TXN message has filled the map; otherwise this returns the live map,
		// which the next startTransaction clears.
		return(transactionData.isEmpty() ? null : transactionData);
	}

	public void shutdownDevice()
	{
		// Cleared first so the card checker thread leaves its loop on its next pass.
		waitingForCard = false;
		swipeReader.shutdownDevice();
	}
	
	/**
	 * 
	 * @return last error string
	 */
	public String getLastErrorMessage()
	{
		return(lastError);
	}
	
	/**
	 * 
	 * @param selectedAID
	 */
	public void setSelectedApplication(int selectedAID) {
		// Answers a SwipeHandler.applicationSelection call, sent as APP_SELECT_RSP over the
		// already open socket.
		sendSocketMessage(messageFactory.createApplicationSelectedMessage(selectedAID));
	}

	// -------------------------------------------------------------------------------------------------------------------------------
	/**
	 * waitForCard
	 */
	private void waitForCard()
	{
		Log.i("SwipeDeviceHandler", "Waiting for card...");
		
		// Every call starts a new polling thread, and each one runs until waitingForCard becomes
		// false.
		cardCheckerThread = new Thread(new CardCheckerThread());
		cardCheckerThread.start();
	}
	
	@Override
	public void onStartFailure() {
		Log.i("SwipeDeviceHandler", "onStartFailure()");
		lastError = "onStartFailure(): Failed to setup device";
		
		if (swipeHandler != null) {
			swipeHandler.transactionStatus(STATUS_DEVICEERROR);
		}
	}

	@Override
	public void onDeviceFailure() {
		Log.i("SwipeDeviceHandler", "onDeviceFailure()");
		lastError = "onDeviceFailure(): communication with device failed";
		
		if (swipeHandler != null) {
			swipeHandler.transactionStatus(STATUS_DEVICEERROR);
		}
	}

	@Override
	public void onStartSuccess() {
		
		// device is OK, either start a transaction, or check battery level for healthcheck
		
		Log.i("SwipeDeviceHandler", "onStartSuccess()");
		Prof.startTimer("Swipe." + "onStartSuccess() -> MainActivity.transactionStatus() accepted/declined");
		// EMV is the type startTransaction sets, so a fresh start also goes to the battery check.
		// The remaining type, MAG, skips it and polls for a card.
		if (txnType == TXN_TYPE_BATTERYCHECK || txnType == TXN_TYPE_EMV) {
			swipeReader.checkBattery();
		}
		else if (txnType == TXN_TYPE_VERSIONCHECK) {
			swipeReader.getVersion();
		}
		else {
			waitForCard(); // mag transaction
		}
	}

	@Override
	public void onCheckBattery(byte[] batteryData) {
		
		if (VERBOSE_LOGGING) {
			Log.i("SwipeDeviceHandler", "onCheckBattery(): " + EMVTools.ToHexString(batteryData));
		}
		
		// Nothing is reported or started without a handler, so a transaction cannot get past its
		// battery check unless setHandler was called.
		if (swipeHandler != null) {

			int battLevel = -1;

			if (batteryData.length > 0) {
				// The first byte is read signed, so 0xFF becomes -1, which getBattStatus classes
				// as ERROR and getBattPercent as 0.
				battLevel = batteryData[0];
			}
			else {
				// An empty answer is reported with level and percent both -1 and status ERROR.
				swipeHandler.batteryStatus(battLevel, -1, BATT_STATUS.ERROR);
				if (txnStatus == TXN_STAGE_INITIAL_BATT_CHECK) {
					onDeviceFailure(); // no battery level: the transaction cannot go on
				}
				return;
			}

			float battPercent = getBattPercent(battLevel);
			BATT_STATUS battStatus = getBattStatus(battLevel);

			// notify handler of batt data
			swipeHandler.batteryStatus(battLevel, battPercent, battStatus);

			// if it was a transaction, check battery level...
			if (txnStatus == TXN_STAGE_INITIAL_BATT_CHECK) {

				// A CRITICAL level ends the attempt here, leaving txnStatus at INITIAL_BATT_CHECK.
				// Any other level moves to STARTED and starts polling for a card.
				if (battStatus == BATT_STATUS.CRITICAL) {
					// battery critically low, cant do transaction
					swipeHandler.transactionStatus(STATUS_BATTCRITICAL);
				}
				else {
					waitingForCard = true;
					txnStatus = TXN_STAGE_STARTED;
					waitForCard(); // ok to start transaction
				}
			}
		}
	}

	/**
	 * Raw readings map linearly onto 0 to 100 percent between MIN and MAX. The CRITICAL, LOW and
	 * MEDIUM limits are inclusive upper bounds used by getBattStatus.
	 */
	private static final int BATT_THRESHOLD_MAX = 0x5C;
	private static final int BATT_THRESHOLD_MIN = 0x45;
	private static final int BATT_RANGE = BATT_THRESHOLD_MAX-BATT_THRESHOLD_MIN; // max-min
	
	private static final int BATT_THRESHOLD_CRITICAL = 0x51;
	private static final int BATT_THRESHOLD_LOW = 0x53;
	private static final int BATT_THRESHOLD_MEDIUM = 0x56;

	private static float getBattPercent(int battLevel) {
		
		float percent = (float) 0.0;

		if (battLevel <= BATT_THRESHOLD_MIN) {
			percent = (float) 0.0;
		}
		else if (battLevel >= BATT_THRESHOLD_MAX) {
			percent = (float) 100.0;
		}
		else {
			// Example: a reading of 0x50 (80) gives 100 * (80 - 69) / 23, about 47.8 percent.
			percent = 100.0F * ((float) (battLevel - BATT_THRESHOLD_MIN) / (float) BATT_RANGE);
		}

		return (percent);
	}

	private static BATT_STATUS getBattStatus(int battLevel) {

		// Checked in order, so 0x51 or lower is CRITICAL, 0x52 to 0x53 LOW, 0x54 to 0x56 MEDIUM
		// and anything above HIGH. -1 counts as ERROR only because it is tested first.
		if (battLevel == -1) {
			return BATT_STATUS.ERROR;
		}
		else if (battLevel <= BATT_THRESHOLD_CRITICAL) {
			return BATT_STATUS.CRITICAL;
		}
		else if (battLevel <= BATT_THRESHOLD_LOW) {
			return BATT_STATUS.LOW;
		}
		else if (battLevel <= BATT_THRESHOLD_MEDIUM) {
			return BATT_STATUS.MEDIUM;
		}

		return BATT_STATUS.HIGH;
	}

	@Override
	public void onPowerOnICC(boolean success, byte[] atrResponse) {
		// The power-on result is sent to the server as POWER_ON either way; the ATR bytes are only
		// logged.
		if (success) {
			if (VERBOSE_LOGGING) {
				Log.i("SwipeDeviceHandler", "onPowerOnICC(): " + EMVTools.ToHexString(atrResponse));
			}
			sendSocketMessage(messageFactory.createPowerOnMessage(true));
		}
		else {
			Log.i("SwipeDeviceHandler", "onPowerOnICC(): FAILED");
			sendSocketMessage(messageFactory.createPowerOnMessage(false));
		}
	}


	@Override
	public void onApduResponse(byte[] encryptedApduResponse) {
		if (VERBOSE_LOGGING) {
			Log.i("SwipeDeviceHandler", "Encrypted APDU Response: " + EMVTools.ToHexString(encryptedApduResponse));
		}
		// The response is forwarded as received, hex-encoded, for the server to process.
		sendSocketMessage(messageFactory.createAPDUResponseMessage(encryptedApduResponse));
	}

	@Override
	public void onSwipe(CardData magData)
	{
		if (VERBOSE_LOGGING) {
			Log.i("SwipeDeviceHandler", "Name on Card: " + magData.getName());
			Log.i("SwipeDeviceHandler", "L4 PAN: " + magData.getL4pan());
			Log.i("SwipeDeviceHandler", "Expiry: " + magData.getExpiryDate());
			Log.i("SwipeDeviceHandler", "Service Code: " + magData.getServiceCcode());
			Log.i("SwipeDeviceHandler", "Encrypted T2: " + EMVTools.ToHexString(magData.getEncryptData()));
			Log.i("SwipeDeviceHandler", "KSN: " + EMVTools.ToHexString(magData.getKsn()));
		}

		// A valid swipe is refused with USECHIPCARD when its service code begins with 2 or 6,
		// unless chip checking is bypassed. Otherwise it ends the card wait and starts a MAG
		// transaction.
		if (magData.isValid()) {
			String scode = magData.getServiceCcode().substring(0,1);

			if (!BYPASS_CHIP_CHECK && (scode.equals("2") || scode.equals("6"))) {
				if (swipeHandler != null) {
					swipeHandler.transactionStatus(STATUS_USECHIPCARD);
				}
			}
			else {
				waitingForCard = false;
				// txnType must be MAG and magCardData set before connecting, because onConnect
				// builds the MAG start message from them.
				txnType = TXN_TYPE_MAG;
				magCardData = magData;

				if (swipeHandler != null) {
					swipeHandler.transactionStatus(STATUS_PROCESSING);
				}

				if (!DEMO_MODE) {
					Log.i("SwipeDeviceHandler", "Starting MAG transaction...");
					connectToServer();
				} else {
					startDemoTransaction();
				}
			}
		}
		else {
			if (swipeHandler != null) {
				swipeHandler.transactionStatus(STATUS_INVALIDMAGDATA);
			}
		}
	}


	@Override
	public void onTestCard(byte[] testResult) {
		String response = EMVTools.ToHexString(testResult);
		if (VERBOSE_LOGGING) {
			Log.i("SwipeDeviceHandler", "onTestCard(): " + response);
		}
		
		// Proceeds only when the test result hex-encodes to "01" during the STARTED stage; any
		// other result leaves the checker polling.
		if (response.equals("01") && txnStatus == TXN_STAGE_STARTED) {
			
			if (waitingForCard) { // we didnt abort it already...
				
				waitingForCard = false;
				txnType = TXN_TYPE_EMV;
				if (swipeHandler != null) {
					swipeHandler.transactionStatus(STATUS_PROCESSING);
				}

				if (!DEMO_MODE) {
					Log.i("SwipeDeviceHandler", "Starting EMV transaction...");
					connectToServer();
				} else {
					startDemoTransaction();
				}
			}
		}
	}

	@Override
	public void onGetKSN(byte[] ksn) {
		if (VERBOSE_LOGGING) {
			Log.i("SwipeDeviceHandler", "KSN Hex: " + EMVTools.ToHexString(ksn));
			
			// KSN bytes are listed as signed decimal values separated by spaces, e.g. bytes 1 and
			// 0xFF become "1 -1".
			String result = "";
			for (byte b : ksn) {
				result += String.valueOf(b) + " ";
			}
			Log.i("SwipeDeviceHandler", "KSN Bytes: " + result.trim());
		}
	}
	
	@Override
	public void onGetVersion(String version) {
		if (swipeHandler != null) {
			swipeHandler.readerVersion(version);
		}
	}
	
	private void startDemoTransaction() {
			}
	
	@SuppressWarnings("unused")
	private void endDemoTransaction(CardData magData)
	{
			}
	
	private void connectToServer()
	{
		// The start message is not sent here; onConnect sends it once the connection opens.
		socket.connect();
	}
	
	private void sendSocketMessage(String jsonData)
	{
		if (VERBOSE_LOGGING) {
			Log.i("WebSocket", "Message Out: " + jsonData);
		}
		socket.send(jsonData);
	}
	

	
	private void sendProcessingErrorEvent()
	{
		// Besides reporting PROCESSINGERROR, this sets the static bypass flag. After any
		// processing error, later swipes of cards whose service code begins with 2 or 6 are
		// accepted instead of refused, in every Swipe instance.
		if (swipeHandler != null)
			swipeHandler.transactionStatus(STATUS_PROCESSINGERROR);

		// and set mode to NON-CHIP-CHECK for future calls...
		setBypassChipCardChecking(true);
	}
	
}
