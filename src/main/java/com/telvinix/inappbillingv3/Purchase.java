/*
 * Parses one purchase JSON string into the SKU and the token needed to consume it.
 */
package com.telvinix.inappbillingv3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the billing service's purchase data (JSON).
 */
public class Purchase {
	private final String mSku;
	private final String mToken;

	/**
	 * org.json's getString throws JSONException when productId or purchaseToken is missing, so
	 * JSON lacking either key never yields a Purchase.
	 */
	Purchase(String purchaseData) throws JSONException {
		JSONObject data = new JSONObject(purchaseData);
		mSku = data.getString("productId");
		mToken = data.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	/** The token that consuming the purchase needs. */
	String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase(" + mSku + ", token " + mToken + ")";
	}
}
