package com.alrano.android.re;

public class AppWakeLock {

	// a stand-in: the SDK's decoder is not in this source
	public static String decode(String s) {
		return s;
	}
}
