/*
 * Static pass-through to the shared Alawar framework instance for the user's bonus code.
 */
package com.telvinix.alawarservices;

import com.alawar.offerlib.AlawarFramework;

/**
 * The user's data that the Alawar framework hands out.
 */
public class AlawarServicesAgent {
	/**
	 * No instances; only the static getter.
	 */
	private AlawarServicesAgent() {
	}

	/**
	 * The user's bonus code, which gift codes are entered with.
	 */
	public static String getUserBonusCode() {
		return AlawarFramework.sharedFramework().getUserBonusCode();
	}
}
