package com.melritra.audioic;

/**
 * CardData
 * the fields of a swiped card as the reader sends them (see ServerHandler.segment)
 */
public class CardData {

	private byte[] encryptData;
	private String fCardnumber;
	private String l4pan;
	private String name;
	private String expiryDate;
	private String serviceCcode;
	private byte[] ksn;
	private byte[] checkSum;

	public CardData() {
	}

	public byte[] getEncryptData() {
		return encryptData;
	}

	public void setEncryptData(byte[] encryptData) {
		this.encryptData = encryptData;
	}

	public void setfCardnumber(String fCardnumber) {
		this.fCardnumber = fCardnumber;
	}

	public String getL4pan() {
		return l4pan;
	}

	public void setL4pan(String l4pan) {
		this.l4pan = l4pan;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getServiceCcode() {
		return serviceCcode;
	}

	public void setServiceCcode(String serviceCcode) {
		this.serviceCcode = serviceCcode;
	}

	public byte[] getKsn() {
		return ksn;
	}

	public void setKsn(byte[] ksn) {
		this.ksn = ksn;
	}

	public void setCheckSum(byte[] checkSum) {
		this.checkSum = checkSum;
	}
}
