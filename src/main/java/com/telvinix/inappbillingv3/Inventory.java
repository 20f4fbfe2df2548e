package com.telvinix.inappbillingv3;

import java.util.HashMap;
import java.util.Map;

// SKELETON: to be written for real (issue 4)
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
	Map<String, Object> mSkuMap = new HashMap<String, Object>();
	public boolean hasPurchase(String sku) { throw new UnsupportedOperationException("TODO"); }
}
