package com.telrevik.reader;

/**
 * CardData
 * a swiped card as SwipeReader reports it, copied from the driver's com.melritra.audioic.CardData
 */
public class CardData {

	private byte[] encryptData;
	private byte[] ksn;
	private String l4pan;
	private String name;
	private String serviceCcode;
	private String expiryDate;

	/**
	 * @param data the driver's card data, or null when the swipe failed
	 */
	CardData(com.melritra.audioic.CardData data) {
		if (data != null) {
			encryptData = data.getEncryptData();
			ksn = data.getKsn();
			l4pan = trim(data.getL4pan());
			name = trim(data.getName());
			serviceCcode = trim(data.getServiceCcode());
			expiryDate = trim(data.getExpiryDate());
		}
	}

	// the reader pads its text fields with spaces or NULs
	private static String trim(String s) {
		return (s == null) ? null : s.replace('\0', ' ').trim();
	}

	public byte[] getEncryptData() {
		return encryptData;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public String getL4pan() {
		return l4pan;
	}

	public String getName() {
		return name;
	}

	public String getServiceCcode() {
		return serviceCcode;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	/**
	 * valid when the track was read: encrypted data, the last four digits and a three digit service code
	 */
	public boolean isValid() {
		return encryptData != null && encryptData.length > 0
				&& l4pan != null && l4pan.matches("[0-9]{4}")
				&& serviceCcode != null && serviceCcode.matches("[0-9]{3}");
	}
}
