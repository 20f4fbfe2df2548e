package com.telvinix.inappbillingv3;

// SKELETON: to be written for real (issue 4)
public class Purchase {
	public String getSku() { throw new UnsupportedOperationException("TODO"); }
}
