package com.alrano.android.util;

public class AppFileEncryption {

	// a stand-in: the SDK's decoder is not in this source
	public static String decode(String s) {
		return s;
	}
}
