package com.melritra.audioic;

/**
 * ArraysUtil
 * byte array helpers used to build and cut the reader frames
 */
public class ArraysUtil {

	/**
	 * a null first array counts as empty
	 */
	public static byte[] concat(byte[] first, byte second) {
		return concat(first, new byte[] { second });
	}

	/**
	 * either array may be null, it then counts as empty
	 */
	public static byte[] concat(byte[] first, byte[] second) {
		if (first == null) {
			first = new byte[0];
		}
		if (second == null) {
			second = new byte[0];
		}
		byte[] result = new byte[first.length + second.length];
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	/**
	 * @param offset first byte taken
	 * @param length number of bytes taken
	 */
	public static byte[] subset(byte[] src, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(src, offset, result, 0, length);
		return result;
	}
}
