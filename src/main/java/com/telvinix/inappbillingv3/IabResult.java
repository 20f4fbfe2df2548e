package com.telvinix.inappbillingv3;

// SKELETON: to be written for real (issue 4)
public class IabResult {
	public boolean isSuccess() { throw new UnsupportedOperationException("TODO"); }
	public boolean isFailure() { throw new UnsupportedOperationException("TODO"); }
}
