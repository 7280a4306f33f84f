/*
 * Offers byte-level AES-GCM encryption and decryption, random byte generation and XOR merging of
 * two keys. EncryptAES puts a fresh random 12-byte IV from RandomKey in front of its output, and
 * DecryptAES reads that prefix back, so the two methods only work as a pair on that layout. Both
 * catch every exception, print it and return null, so callers must check for null instead of
 * catching errors.
 */
package com.telrevik.common;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

	/**
	 * AES encrypt method (GCM, with a random 12-byte IV for each call).
	 * 
	 * @param encryptKey the AES key
	 * @param clear the plain bytes
	 * @return the IV followed by the AES encrypted bytes, or null on failure.
	 */
	public static byte[] EncryptAES(byte[] encryptKey, byte[] clear) {
		byte[] encryptedValue = null;
		try {
			// AES needs a key of 16, 24 or 32 bytes; any other length makes init throw, and the
			// method then returns null.
			SecretKeySpec skeySpec = new SecretKeySpec(encryptKey, "AES");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] iv = RandomKey(12);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(128, iv));
			// getOutputSize adds the 16-byte tag, so a 20-byte message gives 12 + 20 + 16 = 48
			// bytes.
			encryptedValue = new byte[iv.length + cipher.getOutputSize(clear.length)];
			System.arraycopy(iv, 0, encryptedValue, 0, iv.length);
			cipher.doFinal(clear, 0, clear.length, encryptedValue, iv.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return encryptedValue;
	}

	public static byte[] DecryptAES(byte[] encryptKey, byte[] encrypted) {
		byte[] decryptedValue = null;
		try
		{		
			SecretKeySpec skeySpec = new SecretKeySpec(encryptKey, "AES"); 
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes of the input are taken as the IV, and a shorter input throws and
			// yields null.
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(128, encrypted, 0, 12));
			// A wrong key or altered bytes fail the tag check in doFinal; that exception is
			// caught, so the result is null rather than corrupt plaintext.
			decryptedValue = cipher.doFinal(encrypted, 12, encrypted.length - 12);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return decryptedValue;
	}

	public static byte[] RandomKey(int keyLength) {
		byte[] randomBytes = new byte[keyLength];
		SecureRandom random = new SecureRandom();
		random.nextBytes(randomBytes);
		return randomBytes;
	}

	public static byte[] KeyGen(byte[] sessionKey, byte[] localKey) {
		// localKey must be at least as long as sessionKey or the loop throws
		// ArrayIndexOutOfBoundsException, and any extra localKey bytes are ignored. Each byte is
		// XORed, for example 0x03 ^ 0x05 = 0x06.
		byte[] keyBytes = new byte[sessionKey.length];
		for (int i = 0; i < sessionKey.length; i++) {
			keyBytes[i] = (byte)(sessionKey[i] ^ localKey[i]);
		}
		return keyBytes;
	}

	/** Test method. */
	public static void FunctionTests() {
		//Test the encryption of data and displaying bytes as strings
		String strMessage = "Hello, my name is...";
		byte[] bytesKey = { 0x1, 0x1, 0x1, 0x1, 
							0x2, 0x2, 0x2, 0x2, 
							0x3, 0x3, 0x3, 0x3, 
							0x4, 0x4, 0x4, 0x4 };
		byte[] encrypted = Crypto.EncryptAES(bytesKey, strMessage.getBytes());
		String strByteValue = "";
		for (int i = 0; i < encrypted.length; ++i)
		{
			strByteValue += Byte.valueOf(encrypted[i]) + ":";
		}
		Log.i("AESTest", "Encrypted: " + strByteValue);
		
		// Decrypts the encrypted bytes with the same key and logs the recovered text.
		byte[] decrypted = Crypto.DecryptAES(bytesKey, encrypted);
		Log.i("AESTest", "Decrypted: " + new String(decrypted));
		
		//Test the merging of 2 keys
		byte[] sessionKey = { 0x1, 0x1, 0x1, 0x1, 
				              0x2, 0x2, 0x2, 0x2, 
				              0x3, 0x3, 0x3, 0x3, 
				              0x4, 0x4, 0x4, 0x4 };
		byte[] localKey = { 0x1, 0x2, 0x3, 0x4,
						    0x5, 0x6, 0x7, 0x8, 
						    0x1, 0x2, 0x3, 0x4, 
						    0x5, 0x6, 0x7, 0x8 };
		byte[] liveKey = Crypto.KeyGen(sessionKey, localKey);
		strByteValue = "";
		for (int i = 0; i < liveKey.length; ++i)
		{
			strByteValue += Byte.valueOf(liveKey[i]) + ":";
		}
		Log.i("AESTest", "Live Key: " + strByteValue);	
	}
}
