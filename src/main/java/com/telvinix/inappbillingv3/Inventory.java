/*
 * Package-private maps that IabHelper's inventory query fills and the game reads.
 */
package com.telvinix.inappbillingv3;

import java.util.HashMap;
import java.util.Map;

/**
 * What the billing service reports as owned: purchases by SKU, and the details of their SKUs (the
 * service's JSON) by SKU.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	Map<String, String> mSkuMap = new HashMap<String, String>();

	public boolean hasPurchase(String sku) {
		// Keys are the purchases' productId values, so this lookup is by SKU.
		return mPurchaseMap.containsKey(sku);
	}
}
