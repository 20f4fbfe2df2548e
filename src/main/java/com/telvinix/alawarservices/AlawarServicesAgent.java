package com.telvinix.alawarservices;

// SKELETON: to be written for real (issue 3)
public class AlawarServicesAgent {
	public static String getUserBonusCode() { throw new UnsupportedOperationException("TODO"); }
}
