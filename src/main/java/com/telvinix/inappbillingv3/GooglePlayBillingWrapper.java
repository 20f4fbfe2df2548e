/*
 * Tracks in-app purchase state per SKU around an IabHelper. init sets up billing and then queries
 * the inventory, startPurchase launches the purchase flow, and consume consumes owned items
 * asynchronously. Each SKU's state is stored as an enum ordinal in a private preferences file, and
 * isPurchased answers from that store. Results reach native code through onSuccess and onFail. In
 * debug mode every purchase uses the test SKU, and a queue of real SKU names maps each result back
 * to the SKU that started it. init must come first, since the other methods use the stored
 * activity and helper.
 */
package com.telvinix.inappbillingv3;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telvinix.WaitActivity;
import com.telvinix.diag.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public final class GooglePlayBillingWrapper {
    /**
     * States are saved by ordinal, so reordering these constants changes the meaning of states
     * already stored.
     */
    private enum PurchaseStates {
        AVAILABLE, PENDING, PURCHASED
    }

    private final static String TAG = "BillingV3Wrapper";

    /**
     * Test product that replaces every real SKU while debug purchase is on.
     */
    private static final String TEST_SKU = "android.test.purchased";
    private static final String PURCHASING_STATES = "PurchasingStates";

    private static Activity sActivity;
    private static IabHelper sHelper;
    private static String sPublicKey;

    static final int RC_REQUEST = 12379;

    /**
     * Purchases keyed by SKU, filled by the inventory query and by each finished purchase; consume
     * acts only on SKUs found here.
     */
    private static Map<String, Purchase> sPurchases = new HashMap<String, Purchase>();
    private static boolean sDebugPurchase = false;
    /**
     * Real SKUs queued in debug mode in purchase order; each debug result takes the oldest one, so
     * results pair with purchases first in, first out.
     */
    private static LinkedList<String> sSkus = new LinkedList<String>();

    private GooglePlayBillingWrapper() {
    }

    public static void init(Activity activity, String publicKey) {
        sActivity = activity;
        sPublicKey = publicKey;

        sHelper = new IabHelper(activity, publicKey);

        sHelper.enableDebugLogging(true);

        // Setup is asynchronous; the inventory query is chained inside its callback so that it
        // runs only after a successful setup.
        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                Log.d(TAG, "Setup successful. Querying inventory.");
                sHelper.queryInventoryAsync(sGotInventoryListener);
            }
        });
    }

    /**
     * Nulls the helper, so any method that uses it needs init again afterwards.
     */
    public static void dispose() {
        Log.d(TAG, "Destroying helper.");
        if (sHelper != null)
            sHelper.dispose();
        sHelper = null;
    }

    /**
     * Delegates to the helper; if init never ran or dispose has run, sHelper is null and this
     * throws.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return sHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public static void startPurchase(String sku) {
        String skuToPurchase = sDebugPurchase ? TEST_SKU : sku;
        // The state is set to pending before the flow starts; the purchase listener later
        // overwrites it with purchased or available.
        changePurchaseState(skuToPurchase, PurchaseStates.PENDING.ordinal());

        if (sDebugPurchase) {
            sSkus.addLast(sku);
        }

        sHelper.launchPurchaseFlow(sActivity, skuToPurchase, RC_REQUEST, sPurchaseFinishedListener);
    }

    /**
     * Answers from stored state only: a pending SKU reads as not purchased, and in debug mode
     * every SKU shares the test SKU's state.
     */
    public static boolean isPurchased(String sku) {
        String skuToSearch = sDebugPurchase ? TEST_SKU : sku;
        int state = readPurchaseState(skuToSearch);
        return state == PurchaseStates.PURCHASED.ordinal();
    }

    /**
     * Returns silently unless a Purchase object is held and the stored state is purchased. The
     * state goes back to available only after the asynchronous consume succeeds.
     */
    public static void consume(String sku) {
        Log.d(TAG, "Start consuming.");
        String skuToConsume = sDebugPurchase ? TEST_SKU : sku;
        Purchase purchaseToConsume = sPurchases.get(skuToConsume);

        if (purchaseToConsume == null) {
            return;
        }

        int state = readPurchaseState(skuToConsume);
        if (state == PurchaseStates.PURCHASED.ordinal()) {
            sHelper.consumeAsync(purchaseToConsume, sConsumeFinishedListener);
        }
    }

    private static void changePurchaseState(String sku, int state) {
        SharedPreferences settings = sActivity
                .getSharedPreferences(PURCHASING_STATES, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(sku, state);
        editor.commit();
    }

    private static int readPurchaseState(String skuToSearch) {
        SharedPreferences settings = sActivity
                .getSharedPreferences(PURCHASING_STATES, Activity.MODE_PRIVATE);

        // An SKU that was never stored reads as available.
        return settings.getInt(skuToSearch, PurchaseStates.AVAILABLE.ordinal());
    }

    // Native callbacks reporting the result of a purchase
    private native static void onFail(String sku);

    private native static void onSuccess(String sku);

    /**
     * In debug mode the test SKU's state is marked, but native code is told the oldest queued real
     * SKU. Example: buying "a" and then "b" queues a, b, and the first success reports "a".
     */
    private static void purchaseSuccessfull(final String sku) {
        String skuToMark = sDebugPurchase ? TEST_SKU : sku;
        changePurchaseState(skuToMark, PurchaseStates.PURCHASED.ordinal());
        if (sDebugPurchase) {
            onSuccess(sSkus.poll());
        } else {
            onSuccess(sku);
        }
    }

    /**
     * Returns the SKU to available so it can be bought again, then reports the failure, mapped the
     * same way as a success in debug mode.
     */
    private static void purchaseFailed(final String sku) {
        String skuToMark = sDebugPurchase ? TEST_SKU : sku;
        changePurchaseState(skuToMark, PurchaseStates.AVAILABLE.ordinal());
        if (sDebugPurchase) {
            onFail(sSkus.poll());
        } else {
            onFail(sku);
        }
    }

    public static void toggleDebugPurchase(boolean turnOn) {
        sDebugPurchase = turnOn;
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private static IabHelper.QueryInventoryFinishedListener sGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Replaces the held purchases with the inventory's purchases and marks each owned SKU as
        // purchased, reporting each one to native code as a success. Only SKUs in the inventory's
        // detail map are checked.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            sPurchases.clear();
            sPurchases.putAll(inventory.mPurchaseMap);

            Set<String> inventorySkus = inventory.mSkuMap.keySet();
            for (String sku : inventorySkus) {
                if (inventory.hasPurchase(sku)) {
                    purchaseSuccessfull(sku);
                }
            }
            Log.d(TAG, "Initial inventory query finished.");
        }
    };

    // Callback when user pressed buy and pass through purchasing window
    private static IabHelper.OnIabPurchaseFinishedListener sPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // On success, the purchase is stored for later consume, marked purchased and reported to
        // native code, and then the wait screen is closed.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.e(TAG, "Error purchasing: " + result);
                purchaseFailed("");
                return;
            }
            Log.d(TAG, "Purchase successful.");

            String productID = purchase.getSku();
            sPurchases.put(productID, purchase);
            purchaseSuccessfull(productID);

            WaitActivity.close();
        }
    };

    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener sConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Only a successful consume resets the state to available, keyed by the purchase's own
        // SKU, so the item can be bought again; the Purchase object stays in sPurchases.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                changePurchaseState(purchase.getSku(), PurchaseStates.AVAILABLE.ordinal());
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
}
