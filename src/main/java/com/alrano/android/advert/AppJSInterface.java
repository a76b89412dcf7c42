/*
 * Offers a static decode that hands back its argument unchanged.
 */
package com.alrano.android.advert;

public class AppJSInterface {

	// a stand-in: the SDK's decoder is not in this source
	public static String decode(String s) {
		return s;
	}
}
