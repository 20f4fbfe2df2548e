package com.telvinix.inappbillingv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SKELETON: to be written for real (issue 4)
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context context, String publicKey) { }
	public void enableDebugLogging(boolean enable) { throw new UnsupportedOperationException("TODO"); }
	public void startSetup(OnIabSetupFinishedListener listener) { throw new UnsupportedOperationException("TODO"); }
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) { throw new UnsupportedOperationException("TODO"); }
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) { throw new UnsupportedOperationException("TODO"); }
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { throw new UnsupportedOperationException("TODO"); }
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) { throw new UnsupportedOperationException("TODO"); }
	public void dispose() { throw new UnsupportedOperationException("TODO"); }
}
