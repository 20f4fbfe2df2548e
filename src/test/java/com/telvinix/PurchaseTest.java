/*
 * Runs in-app purchases through the billing wrapper. BillingService holds the paid state the test
 * sets, and PurchaseActivity is built from the intent the wrapper starts, acting as the purchase
 * screen. The result goes back to the game, and the outcome is read from the Engine log as
 * onSuccess(sku) or onFail. isPurchased and consume check and change the owned state after that.
 */
package com.telvinix;

import static com.telvinix.inappbillingv3.GooglePlayBillingWrapper.consume;
import static com.telvinix.inappbillingv3.GooglePlayBillingWrapper.isPurchased;
import static com.telvinix.inappbillingv3.GooglePlayBillingWrapper.startPurchase;
import static com.telvinix.inappbillingv3.GooglePlayBillingWrapper.toggleDebugPurchase;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/** The game started (no download link: billing is set up, resources are not) and its inventory read. */
	private static Activity start() throws Exception {
		GameRun.writeGameXml("<settings/>");
		Activity game = GameRun.start().get();
		// isPurchased only reflects stored purchases once this inventory query has finished, so
		// every test waits for it.
		assertTrue(GameRun.idleUntil(() -> GameRun.logged("IabHelper", "Inventory query finished")));
		return game;
	}

	/** Buys sku and hands the purchase screen's answer back to the game as Android would. */
	private static void buy(Activity game, String sku) {
		startPurchase(sku);
		// startPurchase starts the purchase screen for a result; the shadow holds that request.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		ShadowActivity screen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, started.intent).setup().get());
		// The screen's result code and intent go back to the game as an activity result.
		shadowOf(game).receiveResult(started.intent, screen.getResultCode(), screen.getResultIntent());
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		buy(start(), "coins");
		assertTrue(GameRun.logged("Engine", "onFail("));
		assertFalse(isPurchased("coins"));
	}

	@Test
	public void paidPurchaseIsRestoredAtStartAndConsumed() throws Exception {
		// Marked paid before start, so the purchase succeeds and the later start finds coins
		// already owned.
		BillingService.markPaid("coins");
		buy(start(), "coins");
		assertTrue(GameRun.logged("Engine", "onSuccess(coins)"));
		assertTrue(isPurchased("coins"));
		// With the log cleared, onSuccess(coins) after the second start can only come from
		// restoring the owned purchase, with no new buy.
		ShadowLog.clear();
		start();
		assertTrue(GameRun.logged("Engine", "onSuccess(coins)"));
		consume("coins");
		// consume finishes asynchronously, so the test waits until coins is no longer owned.
		assertTrue(GameRun.idleUntil(() -> !isPurchased("coins")));
	}

	@Test
	public void debugPurchaseBuysTestSkuForTheQueuedOne() throws Exception {
		// In debug mode, asking for coins buys gems, while the engine is still told coins
		// succeeded. Consuming gems is expected to leave coins unowned.
		toggleDebugPurchase(true);
		try {
			buy(start(), "coins");
			assertTrue(GameRun.logged("Engine", "onSuccess(coins)"));
			assertTrue(isPurchased("gems"));
			consume("gems");
			assertTrue(GameRun.idleUntil(() -> !isPurchased("coins")));
		} finally {
			// The debug flag is static, so it is turned off in finally to keep later tests
			// unaffected.
			toggleDebugPurchase(false);
		}
	}
}
