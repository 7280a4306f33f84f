/*
 * Collects string, date, hashing and password-based encryption helpers. getDateTime turns a
 * timestamp into a relative age text, and sha256 and sha256ToString give SHA-256 as bytes or as
 * hex. encryptAES and decryptAES work as a pair: they derive an AES key from a password with a
 * random salt, seal the text with AES-GCM, and store salt, IV, ciphertext and tag together as
 * Base64 text. The remaining methods format or check single values.
 */
package com.telrevik.common;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	/**
	 * Parses start_date as yyyy-MM-dd HH:mm:ss and describes the time from then to now, keeping
	 * the largest unit and any nonzero smaller units. A gap of 3725 seconds splits into 5 secs, 2
	 * mins and 1 hr and gives "1 hr 2 mins. 5 secs. ago", while a gap under one second gives "0
	 * sec ago". A string that does not parse returns null.
	 */
	public static String getDateTime(String start_date){ 
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		Date startDate = null, endDate = null; 
		
		try {
			startDate = formatter.parse(start_date);
			endDate = new Date();
		} catch (ParseException e) {
			e.printStackTrace();
			return null; // not a date in the expected format
		}

		long diff = endDate.getTime() - startDate.getTime(); 
		// Integer division drops the milliseconds, so partial seconds never show.
		long diffSeconds = diff / 1000 ;
		long[] diffObject= new long[4];
		diffObject[0]=0; diffObject[1]=0; diffObject[2]=0; diffObject[3]=0;

		// split into days, hours, minutes and seconds
		diffObject[3] = (diffSeconds >= 60 ? diffSeconds % 60 : diffSeconds) ;
		diffSeconds /= 60;
		diffObject[2] = (diffSeconds >= 60 ? diffSeconds % 60 : diffSeconds) ; 
		diffSeconds /= 60;
		diffObject[1] = (diffSeconds >= 24 ? diffSeconds % 24 : diffSeconds) ;
		diffSeconds /= 24;
		diffObject[0] = diffSeconds ;
        
		String date_message = null;

		if(diffObject[0]==0 && diffObject[1]==0 && diffObject[2]==0) {
			// Plural units get "s." and singular ones no suffix, so the output reads "1 sec" but
			// "2 secs.".
			date_message = diffObject[3] + " sec" + (diffObject[3]>1?"s.":"");
		} else if (diffObject[0]==0 && diffObject[1]==0 && diffObject[2]>0){
			date_message = diffObject[2] + " min" + (diffObject[2]>1?"s.":"");
			if (diffObject[3] >0) {
				date_message += " " + diffObject[3] + " sec" + (diffObject[3]>1?"s.":"");
			}
		} else if (diffObject[0]==0 && diffObject[1]>0 ){
			date_message = diffObject[1] + " hr" + (diffObject[1]>1?"s.":"");
			if (diffObject[2] >0) {
				date_message += " " + diffObject[2] + " min" + (diffObject[2]>1?"s.":"");
			} 
			if (diffObject[3] >0) {
				date_message += " " + diffObject[3] + " sec" + (diffObject[3]>1?"s.":"");
			}
		}else if (diffObject[0]>0){
			date_message = diffObject[0] + " day" + (diffObject[0]>1?"s.":"");
			if (diffObject[1] >0) {
				date_message += " " + diffObject[1] + " hr" + (diffObject[1]>1?"s.":"");
			} 
			if (diffObject[2] >0) {
				date_message += " " + diffObject[2] + " min" + (diffObject[2]>1?"s.":"");
			}
			if (diffObject[3] >0) {
				date_message += " " + diffObject[3] + " sec" + (diffObject[3]>1?"s.":"");
			}
		} 

		date_message += " ago";

		return date_message;

	}//end getDateTime


	/**
	 * Lowers only the first character, so "Name" becomes "name"; null and empty input come back
	 * unchanged.
	 */
	public static String lowerCaseFirstChar(String target) {
		if ((target==null) || (target.length()==0)) {
			return target;
		} else {
			return Character.toLowerCase(target.charAt(0)) + (target.length() >1 ? target.substring(1):"");
		}		
	}//end lowerCaseFirstChar

	public static String upperCaseFirstChar(String target) {
		try{
			if ((target==null) || (target.length()==0)) {
				return target;
			} else {
				return Character.toUpperCase(target.charAt(0)) + (target.length() >1 ? target.substring(1):"");
			}
		} catch (Exception e){}
		return target;
	}//end upperCaseFirstChar


	public static boolean isEmptyString(String source) {
		// Whitespace-only text also counts as empty, so "  " gives true.
		if (source == null || source.length() == 0 || source.trim().equals("")) {
			return true;
		}
		return false;
	}

	public static byte[] sha256(String source) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Fixing UTF-8 makes the same text hash the same on every device; the digest is 32
			// bytes.
			digest.update(source.getBytes("UTF-8"));
			return digest.digest();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}//end sha256

	/**
	 * Returns the digest as 64 lowercase hex characters.
	 */
	public static String sha256ToString(String source) {
		try {
			return Sha256ToString(sha256(source));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}//end sha256ToString

	/** The result is Base64 of a random 16-byte salt, then what encrypt gives. */
	public static String encryptAES(String privateKey, String source) throws Exception {
		// A new salt on each call means the same password and text give a different result every
		// time; decryptAES reads the salt back from the first 16 bytes.
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		byte[] cryptKey = deriveKey(privateKey, salt);
		// getBytes uses the platform default charset, and so does the new String in decryptAES.
		byte[] encrypted = encrypt(cryptKey, source.getBytes());
		byte[] out = new byte[salt.length + encrypted.length];
		System.arraycopy(salt, 0, out, 0, salt.length);
		System.arraycopy(encrypted, 0, out, salt.length, encrypted.length);
		return Base64.encodeBytes(out);
	}//end encryptAES


	public static String decryptAES(String privateKey, String source) throws Exception {
		byte[] srcBuff = Base64.decode(source);
		// The first 16 decoded bytes are the salt, and the rest goes to decrypt as IV, ciphertext
		// and tag.
		byte[] cryptKey = deriveKey(privateKey, java.util.Arrays.copyOf(srcBuff, 16));
		byte[] decrypted = decrypt(cryptKey, java.util.Arrays.copyOfRange(srcBuff, 16, srcBuff.length));
		return new String(decrypted);
	}//end decryptAES

	/** A 256-bit AES key from the password and salt (PBKDF2 with HMAC-SHA256). */
	private static byte[] deriveKey(String password, byte[] salt) throws Exception {
		// 600,000 iterations make each encrypt or decrypt call costly in CPU time; the 256 is the
		// key length in bits, giving a 32-byte key.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600000, 256);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
	}//end deriveKey

	/** AES-GCM: a random 12-byte IV, then the ciphertext and its tag. */
	private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new GCMParameterSpec(128, iv));
		// The output is the 12-byte IV followed by the ciphertext and the 16-byte tag, so a 5-byte
		// text becomes 33 bytes, and 49 once encryptAES adds the salt before Base64.
		byte[] encrypted = new byte[iv.length + cipher.getOutputSize(clear.length)];
		System.arraycopy(iv, 0, encrypted, 0, iv.length);
		cipher.doFinal(clear, 0, clear.length, encrypted, iv.length);
		return encrypted;
	}//end encrypt

	private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES"); 
		// The IV is the first 12 bytes; a wrong password or altered data fails the tag check and
		// throws to the caller.
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new GCMParameterSpec(128, encrypted, 0, 12));
		return cipher.doFinal(encrypted, 12, encrypted.length - 12);
	}//end decrypt

	public static boolean isValidEmail(String email) {
		// The local part allows letters, digits, underscores, hyphens and inner dots. Domain
		// labels allow only letters and digits, and the last label must be two or more letters.
		String emailPattern = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(emailPattern);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}//end isValidEmail

	public static String currencyFormat(Float currency) {
		// Always shows two decimals with thousands grouping, so 1234.5f gives "1,234.50" in a
		// locale that uses these separators.
		DecimalFormat fmt = new DecimalFormat("#,###,###,##0.00");
		return fmt.format(currency);
	}//end currencyFormat

	private static String Sha256ToString(byte[] sha) {
		try {
			StringBuffer hash = new StringBuffer();
			for(int i = 0; i < sha.length; i++) {
			    // Adding 0x100 forces three hex digits, and substring(1) drops the first one,
			    // which keeps a leading zero: byte 0x0a gives 266, then "10a", then "0a".
			    hash.append(Integer.toString((sha[i] & 0xff) + 0x100, 16).substring(1));
			}
			return hash.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
