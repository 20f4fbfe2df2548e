/*
 * Wraps BillingService calls behind listeners. startSetup answers on the caller's thread, while
 * queryInventoryAsync and consumeAsync each run on a new thread and post their answer through a
 * main-looper Handler. A purchase spans two calls: launchPurchaseFlow remembers the request code
 * and listener, and the activity must pass its onActivityResult to handleActivityResult, which
 * turns the screen's answer into a Purchase. dispose forgets the listener, so later answers are
 * ignored.
 */
package com.telvinix.inappbillingv3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app billing through the Play billing service: setup, inventory, purchase flow and consumption.
 * Inventory queries and consumption run off the main thread and answer on it.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	/** The helper's own response code: the service's answer could not be read. */
	static final int BAD_RESPONSE = -1002;

	private static final String TAG = "IabHelper";

	/**
	 * Bound to the main looper, so posted answers run on the main thread whichever thread posts
	 * them.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	/**
	 * Remembered by launchPurchaseFlow so that handleActivityResult can tell its own answer from
	 * the activity's other results.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * The service runs in process, so there is nothing to bind. publicKey would check the
	 * signature of purchase data; the game ships none, so purchase data is taken as the service
	 * gives it.
	 */
	public IabHelper(Context context, String publicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			android.util.Log.d(TAG, msg);
		}
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Asks synchronously and calls the listener before returning; any response other than
		// RESPONSE_OK is reported as unsupported.
		int response = BillingService.isBillingSupported("inapp");
		listener.onIabSetupFinished(new IabResult(response, response == BillingService.RESPONSE_OK
				? "Setup successful" : "In-app billing is not supported"));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The inventory is created before the query, so the listener gets an Inventory
				// object, empty or partly filled, even on failure.
				final Inventory inventory = new Inventory();
				final IabResult result = queryInventory(inventory);
				mMainHandler.post(new Runnable() {
					public void run() {
						logDebug("Inventory query finished: " + result);
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/** Fills inventory with the owned purchases and the details of their SKUs. */
	private IabResult queryInventory(Inventory inventory) {
		Bundle owned = BillingService.getPurchases();
		int response = owned.getInt(BillingService.RESPONSE_CODE);
		if (response != BillingService.RESPONSE_OK) {
			return new IabResult(response, "Error getting owned items");
		}
		try {
			// Each owned item is parsed and keyed by SKU; a later purchase with the same SKU
			// replaces the earlier one in the map.
			for (String data : owned.getStringArrayList(BillingService.INAPP_PURCHASE_DATA_LIST)) {
				Purchase purchase = new Purchase(data);
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
			// Details are requested for the SKUs the purchases call returned, not for a list from
			// the caller.
			Bundle details = BillingService.getSkuDetails(owned.getStringArrayList(BillingService.INAPP_PURCHASE_ITEM_LIST));
			response = details.getInt(BillingService.RESPONSE_CODE);
			if (response != BillingService.RESPONSE_OK) {
				return new IabResult(response, "Error getting SKU details");
			}
			for (String json : details.getStringArrayList(BillingService.DETAILS_LIST)) {
				// Each detail is keyed by its productId and stored as the raw JSON.
				inventory.mSkuMap.put(new JSONObject(json).getString("productId"), json);
			}
		} catch (JSONException e) {
			// A malformed purchase or detail string ends the query with BAD_RESPONSE; whatever was
			// already added stays in the inventory.
			return new IabResult(BAD_RESPONSE, "Bad inventory data: " + e.getMessage());
		}
		return new IabResult(BillingService.RESPONSE_OK, "Inventory refreshed");
	}

	/**
	 * Starts the service's purchase screen for sku; its answer comes back through
	 * handleActivityResult with requestCode. When the service gives no screen, listener hears the
	 * failure at once.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		Bundle buy = BillingService.getBuyIntent(activity, sku);
		int response = buy.getInt(BillingService.RESPONSE_CODE);
		if (response != BillingService.RESPONSE_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
			return;
		}
		// Stored only once a screen is available, so a failed start leaves any earlier flow's
		// listener in place.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = buy.getParcelable(BillingService.BUY_INTENT);
		activity.startActivityForResult(intent, requestCode);
	}

	/** True when the result is the purchase screen's answer, which then goes to the purchase listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		// A missing RESPONSE_CODE extra counts as OK, while a null Intent counts as an unreadable
		// answer.
		int response = data == null ? BAD_RESPONSE : data.getIntExtra(BillingService.RESPONSE_CODE, BillingService.RESPONSE_OK);
		String purchaseData = data == null ? null : data.getStringExtra(BillingService.INAPP_PURCHASE_DATA);
		logDebug("Purchase screen answered: result " + resultCode + ", response " + response + ", data " + purchaseData);
		IabResult result;
		Purchase purchase = null;
		// Success needs all three: RESULT_OK from the screen, an OK response and purchase data.
		if (resultCode == Activity.RESULT_OK && response == BillingService.RESPONSE_OK && purchaseData != null) {
			try {
				purchase = new Purchase(purchaseData);
				result = new IabResult(response, "Purchase successful");
			} catch (JSONException e) {
				result = new IabResult(BAD_RESPONSE, "Bad purchase data: " + purchaseData);
			}
		} else {
			// An OK response without the rest, e.g. RESULT_CANCELED with no response extra,
			// becomes BAD_RESPONSE so that isFailure holds. A service error code is passed on as
			// it is.
			result = new IabResult(response == BillingService.RESPONSE_OK ? BAD_RESPONSE : response, "Purchase failed");
		}
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// Runs on the new thread; the result goes back with the same Purchase, so the
				// listener knows which item it concerns.
				int response = BillingService.consumePurchase(purchase.getToken());
				final IabResult result = new IabResult(response, response == BillingService.RESPONSE_OK
						? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** Stops taking purchase screen answers. */
	public void dispose() {
		logDebug("Disposing.");
		// From now on handleActivityResult returns false, until a new purchase flow starts.
		mPurchaseListener = null;
	}
}
