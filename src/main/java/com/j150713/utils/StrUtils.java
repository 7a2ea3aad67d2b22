package com.j150713.utils;

public class StrUtils {

	/**
	 * null 或 "" 时为 true
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
