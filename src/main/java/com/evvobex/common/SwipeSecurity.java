package com.evvobex.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility methods for PIN-based encryption and decryption of merchant credentials.
 */
public class SwipeSecurity {

	/**
	 * Checked wrapper for any crypto failure during encryption, carrying only the underlying
	 * message.
	 */
	public static class EncryptionError extends Exception {
		public EncryptionError(String error) {
			super(error);
		}
	}
	
	public static class DecryptionError extends Exception {
		public DecryptionError(String error) {
			super(error);
		}
	}
	
	/**
	 * Container for the results of the encryption process: all parameters are returned as byte arrays.
	 */
	public static class EncryptionResults {
		public byte[] encryptedCredentials;
		public byte[] salt;
		public byte[] iv;
		
		public String toString() {
			return String.format("encryptedCredentials: %s, salt: %s, iv: %s",
					bytesToHexString(encryptedCredentials), bytesToHexString(salt), bytesToHexString(iv));
		}
	}
	
	/**
	 * Utility class to aggregate class members for the decrypted merchant ID & API key.
	 */
	public static class DecryptionResults {
		public String merchantId;
		public String apiKey;
		
		public String toString() {
			return String.format("merchantId: %s, apiKey: %s", this.merchantId, this.apiKey);
		}
	}

	/**
	 * KEY_LENGTH is in bits, so 128 gives a 16-byte AES key. Decrypt derives the key with the same
	 * two values, so changing either makes stored ciphertexts undecryptable.
	 */
	private static final int KEY_LENGTH = 128;
	private static final int NUM_ITERATIONS = 1000;

	/**
	 * Must be the same in encrypt and decrypt. CBC with padding rounds the plaintext up to whole
	 * 16-byte blocks, so 40 bytes encrypt to 48.
	 */
	private static final String CIPHER_MODE_PADDING = "AES/CBC/PKCS7Padding";
	
	
	/** 
	 * String to use to validate the decryption process produces the original encrypted text. */
	private static final String DEFAULT_VALIDATION_STRING = "validPrivateKeyConfirmed";

	
	
	
	
	/**
	 *  - merchant ID: Swipe ID (GUUID);
	 *  - api key: Swipe API key (GUUID); 
	 *  - validation: a string to detect corrupted key
	 *  @throws EncryptionError on encryption failure 
	 */
	public static EncryptionResults encrypt(String pin, String merchantId, String apiKey, String validation) throws EncryptionError {
		// A null element still reaches the loop, because HashSet accepts null. matches("") is true
		// only for the empty string, so whitespace-only values pass.
		Set<String> args = new HashSet<String>(4);
		args.add(pin);
		args.add(merchantId);
		args.add(apiKey);
		args.add(validation);
		for (String arg : args) {
			if (arg == null || arg.matches("")) {
				throw new IllegalArgumentException("one or more arguments were null or empty");
			}
		}
		// This check runs after the null check, so pin.length() cannot throw here.
		if (pin.length() < 4) {
			throw new IllegalArgumentException("PIN needs at least 4 characters");
		}
		
		// Generate salt.
		byte[] salt = generateRandomBytes(32);
		
		try { 
			SecretKey privateKey = generateKey(pin.toCharArray(), salt);
			// The PBKDF2 key is re-wrapped under the "AES" algorithm name so the AES cipher
			// accepts it.
			SecretKey privateKeyForAES = new javax.crypto.spec.SecretKeySpec(privateKey.getEncoded(), "AES");
			
			// Generate IV.
			byte[] iv = generateRandomBytes(16);
			IvParameterSpec IV = new IvParameterSpec(iv);
			
			Cipher c = Cipher.getInstance(CIPHER_MODE_PADDING);
			c.init(Cipher.ENCRYPT_MODE, privateKeyForAES, IV); // Use in encryption mode
			
			// The field order is fixed: decrypt reads index 0 as validation, 1 as merchant ID and
			// 2 as API key. A ';' inside any value makes decrypt fail.
			String combinedCredentials = combineCredentials(merchantId, apiKey, validation);
			byte[] encryptedCredentials = c.doFinal(combinedCredentials.getBytes());
			
			EncryptionResults results = new EncryptionResults();
			results.salt = salt;
			results.iv = iv;
			results.encryptedCredentials = encryptedCredentials;
			
			return results;
		} catch (NoSuchAlgorithmException e) {
			throw new EncryptionError(e.getMessage());
		} catch (InvalidKeySpecException e) {
			throw new EncryptionError(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new EncryptionError(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new EncryptionError(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new EncryptionError(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new EncryptionError(e.getMessage());
		} catch (BadPaddingException e) {
			throw new EncryptionError(e.getMessage());
		}
	}
	
	/**
	 * Uses {@value #DEFAULT_VALIDATION_STRING} as the default validation string.
	 * @param pin
	 * @param merchantId
	 * @param apiKey
	 * @return Encryption results.
	 * @throws EncryptionError
	 */
	public static EncryptionResults encrypt(String pin, String merchantId, String apiKey) throws EncryptionError {
		return encrypt(pin, merchantId, apiKey, DEFAULT_VALIDATION_STRING);
	}
	
	
	/**
	 * 
	 * @param pin
	 * @param salt
	 * @param iv
	 * @param validation Validation string - usually {@value #DEFAULT_VALIDATION_STRING}.
	 * @param encryptedCredentials
	 * @return Decrypted credentials (see {@link DecryptionResults}).
	 * @throws DecryptionError
	 */
	public static DecryptionResults decrypt(String pin, byte[] salt, byte[] iv, String validation, byte[] encryptedCredentials) throws DecryptionError {
		// Compute the original encryption key.
		String decryptedCredentials = null;
		try {
			// Inputs are not checked; a null pin, salt or IV throws an unchecked exception rather
			// than DecryptionError.
			SecretKey privateKey = generateKey(pin.toCharArray(), salt);
			SecretKey privateKeyForAES = new javax.crypto.spec.SecretKeySpec(privateKey.getEncoded(), "AES");
			
			IvParameterSpec IV = new IvParameterSpec(iv);
			
			Cipher c = Cipher.getInstance(CIPHER_MODE_PADDING);
			c.init(Cipher.DECRYPT_MODE, privateKeyForAES, IV);
			byte[] decrypted = c.doFinal(encryptedCredentials);
			
			decryptedCredentials = new String(decrypted, "UTF-8");
		} catch (NoSuchAlgorithmException e) {
			throw new DecryptionError(e.getMessage());
		} catch (InvalidKeySpecException e) {
			throw new DecryptionError(e.getMessage());
		} catch (NoSuchPaddingException e) {
			throw new DecryptionError(e.getMessage());
		} catch (InvalidKeyException e) {
			throw new DecryptionError(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			throw new DecryptionError(e.getMessage());
		} catch (BadPaddingException e) {
			throw new DecryptionError(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new DecryptionError(e.getMessage());
		} catch (IllegalBlockSizeException e) {
			throw new DecryptionError(e.getMessage());
		}

		// Extract individual credentials.
		String[] credentials = decombineCredentials(decryptedCredentials);
		// A wrong PIN usually fails at doFinal with BadPaddingException. If the padding happens to
		// pass, this check or the validation check rejects the output.
		if (credentials == null || credentials.length != 3) {
			throw new DecryptionError(String.format("couldn't extract credentials from combined string: \"%s\"", decryptedCredentials));
		}
		assert(credentials.length == 3);
		
		String validationString = credentials[0];
		String merchantId = credentials[1];
		String apiKey = credentials[2];
		// Validate.
		if (!validationString.equals(validation)) {
			throw new DecryptionError(String.format("validation string mismatch - original: %s, decrypted: %s", validation, validationString));
		}
		
		// split drops trailing empty strings, so an empty API key fails the token count earlier.
		// "v;;k" yields an empty merchant ID and is caught here.
		if (merchantId.length() == 0 || apiKey.length() == 0) {
			throw new DecryptionError("decrypted merchant ID or API key are empty");
		}
		
		DecryptionResults results = new DecryptionResults();
		results.merchantId = merchantId;
		results.apiKey = apiKey;
		return results;
	}
	
	/**
	 * Calls {@link #decrypt(String, byte[], byte[], String, byte[])} with {@value #DEFAULT_VALIDATION_STRING} as validation string.
	 * @param pin
	 * @param salt
	 * @param iv
	 * @param encryptedCredentials
	 * @return Results
	 * @throws DecryptionError
	 */
	public static DecryptionResults decrypt(String pin, byte[] salt, byte[] iv, byte[] encryptedCredentials) throws DecryptionError {
		return decrypt(pin, salt, iv, DEFAULT_VALIDATION_STRING, encryptedCredentials);
	}
	
	/**
	 * Calls {@link #decrypt(String, byte[], byte[], String, byte[])} with {@value #DEFAULT_VALIDATION_STRING} as validation string.
	 * @param pin
	 * @param encryptedCredentialsResults Encrypted credentials results - as returned by {@link #encrypt(String, String, String)} method.
	 * @return Results
	 * @throws DecryptionError
	 */
	public static DecryptionResults decrypt(String pin, EncryptionResults encryptedCredentialsResults) throws DecryptionError {
		// This always uses the default validation string, whatever string was passed when
		// encrypting.
		return decrypt(pin, encryptedCredentialsResults.salt, encryptedCredentialsResults.iv, DEFAULT_VALIDATION_STRING, encryptedCredentialsResults.encryptedCredentials);
	}
	
	
	
	/**
	 * Joins the three pieces of data, delimited by ;.
	 * 
	 * @param merchantId
	 * @param apiKey
	 * @param validation
	 * @return Combined credentials string.
	 */
	private static String combineCredentials(String merchantId, String apiKey, String validation) {
		return validation + ";" + merchantId + ";" + apiKey;
	}
	
	/**
	 * 
	 * @param combinedCredentials The merchant credentials to be decrypted - see {@link #combineCredentials(String, String, String)}.
	 * @return The expected 3 elements in the array if successful, null otherwise.
	 */
	private static String[] decombineCredentials(String combinedCredentials) {
		// Returns null unless there are exactly three tokens; "v;m;" gives two and "v;m;k;x" gives
		// four.
		String[] tokens = combinedCredentials.split(";");
		if (tokens.length != 3) {
			tokens = null;
		}
		return tokens;
	}

	/**
	 * 
	 * @param n Number of bytes to generate.
	 * @return Array of length {@code n} of random bytes.
	 */
	public static byte[] generateRandomBytes(int n) {
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[n];
		random.nextBytes(salt);
		
		return salt;
	}

	// Derives a key from the passphrase or PIN using PBKDF2.
	public static SecretKey generateKey(char[] passphraseOrPin, byte[] salt)
			throws NoSuchAlgorithmException, InvalidKeySpecException {

		// The same PIN and salt always give the same key, which decrypt relies on.
		SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory
				.getInstance("PBKDF2WithHmacSHA1");

		KeySpec keySpec = new javax.crypto.spec.PBEKeySpec(
				passphraseOrPin, salt,
				NUM_ITERATIONS, KEY_LENGTH);

		SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);

		return secretKey;
	}
	

	/**
	 * 
	 * @param data
	 * @return The array of data as a hex string.
	 */
	public static String bytesToHexString(byte[] data) {		
		// Bytes print unsigned, and the result ends with a space; for example {0x0A, -1} gives "0A
		// FF ".
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// "%02X " shows each byte as two hex digits followed by a space.
			sb.append(String.format("%02X ", b));
		}
	
		return sb.toString();
	}
}
