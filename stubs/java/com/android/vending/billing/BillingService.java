// Stand-in for the Google Play Store's in-app billing service (version 3), in process. It answers
// unpaid: a purchase goes through only for a SKU that a test has marked paid, or for the reserved
// test SKU android.test.purchased, which the store always sells. Owned purchases are listed until
// they are consumed.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BillingService {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;
	public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
	public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
	public static final int RESPONSE_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String DETAILS_LIST = "DETAILS_LIST";

	private static final String TEST_SKU = "android.test.purchased";

	private static final Set<String> sPaid = new HashSet<String>();
	/** SKU to purchase data, and purchase token to SKU, of the owned purchases. */
	private static final Map<String, String> sOwned = new LinkedHashMap<String, String>();
	private static final Map<String, String> sTokens = new HashMap<String, String>();
	private static int sOrders;

	private BillingService() {
	}

	/**
	 * For tests only: the next purchase of sku is paid. Nothing else may call it, so that the
	 * store answers unpaid.
	 */
	public static synchronized void markPaid(String sku) {
		sPaid.add(sku);
	}

	public static int isBillingSupported(String type) {
		return "inapp".equals(type) ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE;
	}

	/** RESPONSE_CODE and, unless sku is owned already, BUY_INTENT: the purchase screen for it. */
	public static synchronized Bundle getBuyIntent(Context context, String sku) {
		Bundle answer = new Bundle();
		if (sOwned.containsKey(sku)) {
			answer.putInt(RESPONSE_CODE, RESPONSE_ITEM_ALREADY_OWNED);
		} else {
			answer.putInt(RESPONSE_CODE, RESPONSE_OK);
			answer.putParcelable(BUY_INTENT, new Intent(context, PurchaseActivity.class).putExtra(PurchaseActivity.SKU, sku));
		}
		return answer;
	}

	/** The purchase screen's payment: the new purchase's data, or null when sku is unpaid. */
	static synchronized String pay(String sku) {
		if (!sPaid.remove(sku) && !TEST_SKU.equals(sku)) {
			return null;
		}
		String token = "token." + ++sOrders;
		// Purchase data here holds only productId and purchaseToken; Google Play's also has
		// orderId, packageName, purchaseTime and purchaseState, and comes with a signature.
		String data = "{\"productId\":" + JSONObject.quote(sku) + ",\"purchaseToken\":\"" + token + "\"}";
		sOwned.put(sku, data);
		sTokens.put(token, sku);
		return data;
	}

	/** RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST and INAPP_PURCHASE_DATA_LIST of the owned purchases. */
	public static synchronized Bundle getPurchases() {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESPONSE_OK);
		answer.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<String>(sOwned.keySet()));
		// No INAPP_DATA_SIGNATURE_LIST or continuation token is returned, unlike Google Play's
		// getPurchases.
		answer.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(sOwned.values()));
		return answer;
	}

	/** RESPONSE_CODE and DETAILS_LIST: each SKU's details (its id and type) as JSON. */
	public static Bundle getSkuDetails(ArrayList<String> skus) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus) {
			// Only productId and type are given; Google Play's SKU details also give price, title
			// and description.
			details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":\"inapp\"}");
		}
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESPONSE_OK);
		answer.putStringArrayList(DETAILS_LIST, details);
		return answer;
	}

	/** Consumes the owned purchase with this token: RESPONSE_OK, or RESPONSE_ITEM_NOT_OWNED. */
	public static synchronized int consumePurchase(String token) {
		String sku = sTokens.remove(token);
		if (sku == null) {
			return RESPONSE_ITEM_NOT_OWNED;
		}
		sOwned.remove(sku);
		return RESPONSE_OK;
	}
}
