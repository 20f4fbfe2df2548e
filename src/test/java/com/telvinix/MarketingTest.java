/*
 * Tests the marketing, analytics, offer and gift-code wrappers as the game activity sets them up.
 * Each start uses settings without download_link, and each test reads what the wrappers logged
 * under the FlurryAgent, flurry, AlawarFramework and Engine tags. Some wrapper state is static and
 * outlives a single test. The tests therefore use unique event names, clear stored preferences, or
 * swap fields by reflection and put them back in finally.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.alawar.offerlib.AlawarFramework;
import com.alawar.offerlib.model.AlawarCompletedOffer;
import com.alawar.offerlib.model.AlawarCompletedOffer.Tier;
import com.telvinix.FarmFrenzy3.MainActivity;
import com.telvinix.alawarservices.AlawarFrameworkWrapper;
import com.telvinix.alawarservices.AlawarServicesAgent;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.giftcodes.GiftCodesAgent;
import com.telvinix.marketing.MarketingTools;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MarketingTest {
	/**
	 * Log tags the wrappers write their calls under; the tests match on substrings of these lines.
	 */
	private static final String FLURRY = "FlurryAgent";
	private static final String ALAWAR = "AlawarFramework";

	/** The game activity; its start-up stops at the download, after MarketingTools.init. */
	private static ActivityController<MainActivity> startGame() throws Exception {
		GameRun.writeGameXml("<settings/>");
		return GameRun.start();
	}

	/** The Flurry session opens once per run, so these lines show it whichever test came first. */
	@Test
	public void startUpSetsUpTheServicesAndTheGameStartOpensASession() throws Exception {
		startGame();
		// Both the ad set-up line and the initializeAds call must have been logged by the end of
		// start-up.
		assertTrue(GameRun.logged("flurry", "ad initialized") && GameRun.logged(FLURRY, "initializeAds"));
		// Each call only has to appear somewhere under the tag; their order is not checked.
		for (String call : new String[] { "onCreate(alawar-app-id-placeholder)", "onStart", "registerObserver" }) {
			assertTrue(call, GameRun.logged(ALAWAR, call));
		}
		// The session must not open during start-up, only when onGameStarted is called.
		assertFalse(GameRun.logged(ALAWAR, "startSession"));
		MarketingTools.onGameStarted();
		assertTrue(GameRun.logged(ALAWAR, "startSession"));
	}

	@Test
	public void afterAStartStoppedByABadGameXmlTheLifecycleCallsDoNotFail() throws Exception {
		// An unclosed element, so game.xml cannot be parsed and start-up stops early. The
		// lifecycle, back, game-start and activity-result calls that follow must not throw, and an
		// error dialog is still expected.
		GameRun.writeGameXml("<settings");
		ActivityController<MainActivity> game = GameRun.start();
		game.pause().resume();
		game.get().onBackPressed();
		MarketingTools.onGameStarted();
		MarketingTools.handleActivityResult(1, 0, null);
		assertTrue(GameRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
	}

	@Test
	public void analyticsEventsReachFlurryAndAUniqueOneOnce() throws Exception {
		startGame();
		// A name no other call has used, so the once-only rule is checked from a fresh state.
		String unique = "Tutorial_" + System.nanoTime();
		FlurryAgentWrapper.onLevelStart("3");
		// Even with a null argument, IAP_Buy is expected to be logged.
		FlurryAgentWrapper.onStartPurchase(null);
		FlurryAgentWrapper.onUniqueCustomEvent(unique);
		FlurryAgentWrapper.onUniqueCustomEvent(unique);
		assertTrue(GameRun.logged(FLURRY, "onEvent(Level_3_Start)") && GameRun.logged(FLURRY, "onEvent(IAP_Buy)"));
		// The repeated call must not add a second line for the same name.
		assertEquals(1, ShadowLog.getLogsForTag(FLURRY).stream().filter(l -> l.msg.contains(unique)).count());
	}

	/** Before a session has opened, asking for an ad or sending a unique event does nothing. */
	@Test
	public void beforeASessionAdsAndUniqueEventsAreNoOps() throws Exception {
		// The session and the first stored context are static and outlive this test. Both are
		// saved here, nulled to look like a run before any session, and restored in finally for
		// the tests that follow.
		Field instance = FlurryAgentWrapper.class.getDeclaredField("_instance");
		Field context = FlurryAgentWrapper.class.getDeclaredField("context");
		instance.setAccessible(true);
		context.setAccessible(true);
		Object session = instance.get(null);
		Object first = context.get(null);
		instance.set(null, null);
		context.set(null, null);
		try {
			assertFalse(FlurryAgentWrapper.isAdAvailable());
			FlurryAgentWrapper.onUniqueCustomEvent("Tutorial_Early");
			// Neither call may reach the Flurry log while no session exists.
			assertFalse(GameRun.logged(FLURRY, "isAdAvailable") || GameRun.logged(FLURRY, "Tutorial_Early"));
		} finally {
			instance.set(null, session);
			context.set(null, first);
		}
	}

	@Test
	public void backIsConsumedWhileTheCatalogIsOpen() throws Exception {
		ActivityController<MainActivity> game = startGame();
		// While the catalog is open, back must not finish the activity. After a pause and resume,
		// back is no longer consumed and the activity finishes.
		FlurryAgentWrapper.openCatalog();
		game.get().onBackPressed();
		assertFalse(game.get().isFinishing());
		game.pause().resume();
		game.get().onBackPressed();
		assertTrue(game.get().isFinishing());
	}

	/** A newer install time than a stored one counts, once; a failed ask changes nothing. */
	@Test
	public void aNewerOfferInstallIsReportedOnce() throws Exception {
		startGame();
		// The wrapper keeps the run's first context: clear the install time stored there.
		Field first = FlurryAgentWrapper.class.getDeclaredField("context");
		first.setAccessible(true);
		// Clears the install time left by earlier tests in the same context, so the sequence below
		// starts from no stored value.
		PreferenceManager.getDefaultSharedPreferences((Context) first.get(null)).edit().clear().commit();
		File www = Files.createTempDirectory("rewards").toFile();
		// checkOfferIntsall is answered by rewards.json from this folder on the default port. It
		// is written anew before each check.
		LocalServer server = GameRun.serve(LocalServer.DEFAULT_PORT, www);
		try {
			// No rewards.json exists yet, so the ask fails and nothing is reported.
			assertFalse(FlurryAgentWrapper.checkOfferIntsall());
			// Each of these answers is expected to report nothing: a lone time of 500, an entry
			// without install_time, and an object where an array is expected.
			for (String none : new String[] { "[{\"install_time\": 500}]", "[{\"time\": 900}]", "{\"install_time\": 900}" }) {
				assertFalse(none, check(www, none));
			}
			// A list holding 900 and 500 is reported once.
			assertTrue(check(www, "[{\"install_time\": 900}, {\"install_time\": 500}]"));
			// The same 900 again is not newer than the stored time, so nothing is reported, and an
			// empty list reports nothing.
			assertFalse(check(www, "[{\"install_time\": 900}]"));
			assertFalse(check(www, "[]"));
		} finally {
			server.stop();
		}
		// With the server stopped the ask fails, which must report nothing.
		assertFalse(FlurryAgentWrapper.checkOfferIntsall());
	}

	private static boolean check(File www, String rewards) throws Exception {
		// The file is overwritten before each ask; the server sends whatever is on disk at that
		// moment.
		Files.writeString(new File(www, "rewards.json").toPath(), rewards);
		return FlurryAgentWrapper.checkOfferIntsall();
	}

	@Test
	public void interstitialsAreShownAndCachedOnTheMainThread() throws Exception {
		startGame();
		// Both calls are made from a thread other than main, as engine code would make them.
		Thread engine = new Thread(() -> {
			AlawarFrameworkWrapper.showInterstitial("menu");
			AlawarFrameworkWrapper.cacheInterstitial("level");
		});
		engine.start();
		engine.join();
		// Nothing is logged until the main looper runs, which shows both calls were handed to the
		// main thread rather than run on the caller's thread.
		assertFalse(GameRun.logged(ALAWAR, "Interstitial("));
		assertTrue(GameRun.idleUntil(() -> GameRun.logged(ALAWAR, "showInterstitial(menu)")
				&& GameRun.logged(ALAWAR, "cacheInterstitial(level)")));
	}

	/** The tier id is the amount; one that can't be read, or no tier, counts as 1. */
	@Test
	public void aCompletedOfferReachesTheEngineWithItsAmount() throws Exception {
		startGame();
		// Tier ids, in order: 5 is read as 5, gold cannot be read and gives 1, and no tier at all
		// gives 1.
		AlawarFramework.sharedFramework().completeOffer(new AlawarCompletedOffer("o1", new Tier("5", "Five")));
		AlawarFramework.sharedFramework().completeOffer(new AlawarCompletedOffer("o2", new Tier("gold", "Gold")));
		AlawarFramework.sharedFramework().completeOffer(new AlawarCompletedOffer("o3", null));
		for (String call : new String[] { "(o1, 5)", "(o2, 1)", "(o3, 1)" }) {
			assertTrue(call, GameRun.logged("Engine", "onOfferComplete" + call));
		}
	}

	@Test
	public void theGiftCodeDialogHoldsTheBonusCode() throws Exception {
		startGame();
		GiftCodesAgent.enterGiftCode("Your code");
		// The dialog is built through the main looper, so the looper is run before the latest
		// dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Your code", shadowOf(dialog).getTitle().toString());
		// The dialog's view is an EditText filled in with the user's bonus code.
		assertEquals(AlawarServicesAgent.getUserBonusCode(), ((EditText) shadowOf(dialog).getView()).getText().toString());
	}
}
