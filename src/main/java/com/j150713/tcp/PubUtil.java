/*
 * Converts ints to and from big-endian byte arrays of a chosen length, for protocol fields.
 */
package com.j150713.tcp;

/**
 * 协议字段与字节数组的转换（大端序）
 */
public class PubUtil {

	/**
	 * 把 value 写成 len 个字节，高位在前
	 */
	public static byte[] intToByteArray(int value, int len) {
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			// The value 258 with len 2 gives {1, 2}. When len is below 4, only the low len bytes
			// are kept.
			bytes[i] = (byte) (value >>> (8 * (len - 1 - i)));
		}
		return bytes;
	}

	/**
	 * 按无符号读回高位在前的字节
	 */
	public static int byteArrayToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			// Masking with 0xFF keeps each byte unsigned, so {1, 2} gives 258 and {0xFF} gives
			// 255. With more than four bytes, the leading ones are shifted out.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}
}
