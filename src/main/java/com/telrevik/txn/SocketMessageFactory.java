/*
 * Builds the JSON text messages that the transaction client sends over its web socket to the EMV
 * server. Every message carries a numeric "type" from Type plus string-valued fields. The start
 * messages also embed the caller's extra parameters as a nested object built by
 * createTxParamsJSON. Each builder catches any exception, logs it and returns null instead of a
 * message, so callers must cope with a null string.
 */
package com.telrevik.txn;

import android.util.Log;

import com.telrevik.reader.CardData;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SocketMessageFactory {
	
	/**
	 * Message type codes shared with the server. This factory writes START_TXN, POWER_ON, APD_RSP
	 * and APP_SELECT_RSP, while Swipe switches on CONNECT, POWER_UP, APDU_CMD, STATUS_TXN,
	 * APP_SELECT and FAULT in incoming messages.
	 */
	public class Type
	{
		public static final int CONNECT = 1;
		public static final int START_TXN = 100;
		public static final int POWER_UP	= 101;
		public static final int POWER_ON	= 102;
		public static final int APDU_CMD	= 103;
		public static final int APD_RSP		= 104;
		public static final int STATUS_TXN  = 105;
		public static final int FAULT		= 106;
		public static final int APP_SELECT  = 107;
		public static final int APP_SELECT_RSP = 108;

	};

	public SocketMessageFactory()
	{
		
	}

	/**
	 * Copies every map entry into a new JSON object, and a null or empty map yields an empty
	 * object, so "txParams" is always present in the start messages. If a put fails, the entries
	 * copied so far are returned.
	 */
	public JSONObject createTxParamsJSON(Map<String,String> txParams)
	{
		JSONObject txns = new JSONObject();
		try
		{
			if (txParams != null && !txParams.isEmpty())
			{
				Set<String> keys = txParams.keySet();
				Iterator<String> keyIterator = keys.iterator();
				while(keyIterator.hasNext()) {
					String key = keyIterator.next();
					txns.put(key, txParams.get(key));
				}
			}
		}
		catch (Exception ex) {
			Log.e("EMVMessageFactory", "createTxParamsJSON(): " + ex.getMessage());
		}
		return txns;
	}

	public String createStartEMVTransactionMessage(double amount, String accountType, String termProfile, boolean needsCardHolderConfirmation, Map<String,String> txParams)
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", Type.START_TXN);
			// String.valueOf on the double gives, for example, "12.5" for 12.5 and "10.0" for 10,
			// so the amount always travels as text.
			jsonObj.put("amount", String.valueOf(amount));
			jsonObj.put("cardType", "emv");
			jsonObj.put("accountType", accountType);
			jsonObj.put("terminalProfile", termProfile);
			// The flag is sent as the string "true" or "false", not as a JSON boolean.
			if (needsCardHolderConfirmation) {
				jsonObj.put("cardHolderConfirmation", "true");
			}
			else {
				jsonObj.put("cardHolderConfirmation", "false");
			}
			jsonObj.put("txParams", createTxParamsJSON(txParams));
			return (jsonObj.toString());
		}
		catch (Exception ex) {
			Log.e("EMVMessageFactory", "createStartTransactionMessage(): " + ex.getMessage());
		}
		return (null);
	}

	public String createStartMAGTransactionMessage(double amount, CardData magCard, Map<String,String> txParams)
	{
		String msg = null;
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", Type.START_TXN);
			jsonObj.put("amount", String.valueOf(amount));
			jsonObj.put("cardType", "mag");
			// Card data and KSN bytes go out hex-encoded; a null magCard throws here, so the
			// method returns null.
			jsonObj.put("cardData", EMVTools.ToHexString(magCard.getEncryptData()));
			jsonObj.put("KSN", EMVTools.ToHexString(magCard.getKsn()));
			jsonObj.put("L4", magCard.getL4pan());
			jsonObj.put("nameOnCard", magCard.getName());
			jsonObj.put("serviceCode", magCard.getServiceCcode());
			jsonObj.put("cardExpiry", magCard.getExpiryDate());
			jsonObj.put("txParams", createTxParamsJSON(txParams));
			msg = jsonObj.toString();
		}
		catch (Exception ex) {
			Log.e("EMVMessageFactory", "createStartMagTransactionMessage(): " + ex.getMessage());
		}

		return msg;
	}
	
	public String createApplicationSelectedMessage(int selectedAID)
	{
		String msg = null;
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", Type.APP_SELECT_RSP);
			// The selected application id is sent as decimal text, e.g. 2 becomes "2".
			jsonObj.put("applicationId", String.valueOf(selectedAID));
			msg = jsonObj.toString();
		}
		catch (Exception ex) {
			Log.e("EMVMessageFactory", "createApplicationSelectedMessage(): " + ex.getMessage());
		}

		return msg;
	}

	public String createPowerOnMessage(boolean success)
	{
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", Type.POWER_ON);
			if (success) {
				jsonObj.put("data", "true");
			}
			else {
				jsonObj.put("data", "false");
			}
			return (jsonObj.toString());
		}
		catch (Exception ex) {
			Log.e("EMVMessageFactory", "createPowerOnMessage(): " + ex.getMessage());
		}
		return (null);
	}

	public String createAPDUResponseMessage(byte[] apduRsp)
	{
		String msg = null;
		try
		{
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("type", Type.APD_RSP);
			// The reader's response bytes are forwarded unchanged, hex-encoded under "data".
			jsonObj.put("data", EMVTools.ToHexString(apduRsp));
			msg = jsonObj.toString();
		}
		catch (Exception ex) {
			Log.e("EMVMessageFactory", "createPowerOnMessage(): " + ex.getMessage());
		}

		return msg;
	}
}
