/*
 * Masking with 0xFF keeps only the low byte, so -1 becomes 255 and prints "FF", with no sign and
 * never more than two digits.
 */
package com.garvovia.shared.utilities;

/**
 * String helpers.
 * 
 */
public class StringUtils {
	/**
	 * Two upper-case hex digits of a byte.
	 * 
	 * @param b
	 *            Byte value, only the low 8 bits are used
	 * @return Hex digits, for example "0A"
	 */
	public static String byte2hexString(int b) {
		return String.format("%02X", b & 0xFF);
	}
}
