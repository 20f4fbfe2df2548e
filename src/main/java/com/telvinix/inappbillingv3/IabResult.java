/*
 * Immutable pair of response code and message that every IabHelper listener receives.
 */
package com.telvinix.inappbillingv3;

import com.android.vending.billing.BillingService;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success; negative
 * codes are IabHelper's own) and a message.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		// Only RESPONSE_OK counts as success; BAD_RESPONSE (-1002) and every service error are
		// failures.
		return mResponse == BillingService.RESPONSE_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// For example, "Purchase failed (response -1002)".
		return mMessage + " (response " + mResponse + ")";
	}
}
