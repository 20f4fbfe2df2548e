/*
 * Static hub that the game activity calls from its lifecycle methods. init wires each service to
 * the activity and callbacks, then stores the game. The guarded methods check that stored game
 * before touching Twitter or billing. The game's code is expected to call init once, before the
 * other entry points.
 */
package com.telvinix.marketing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.Utils;
import com.telvinix.alawarservices.AlawarFrameworkWrapper;
import com.telvinix.flurry.FlurryAgentWrapper;
import com.telvinix.giftcodes.GiftCodesAgent;
import com.telvinix.inappbillingv3.GooglePlayBillingWrapper;
import com.telvinix.twitter.TwitterWrapper;

/**
 * Passes the game activity's life to the analytics, ad, gift code, billing and Twitter services.
 * Until init has run (a start-up that stopped at a bad game.xml never runs it) the calls that
 * need a service do nothing.
 */
public class MarketingTools {
	/**
	 * Ad space name passed to FlurryAgentWrapper.initAd.
	 */
	private static final String AD_SPACE = "FullscreenAd";

	private static IGameActivity sGame;

	private MarketingTools() {
	}

	public static void init(IGameActivity game) {
		Activity activity = game.getActivity();
		FlurryAgentWrapper.setCallback(game.getCallback());
		FlurryAgentWrapper.startSession(activity);
		FlurryAgentWrapper.initAd(AD_SPACE);
		// The app ID and key come from manifest meta-data; absent entries arrive as null.
		AlawarFrameworkWrapper.init(activity, game.getCallback(),
				Utils.getManifestStringValue(activity, "ALAWAR_APP_ID"),
				Utils.getManifestStringValue(activity, "ALAWAR_APP_KEY"));
		GiftCodesAgent.init(activity, game.getCallback());
		GooglePlayBillingWrapper.init(activity, Utils.getStringResource(activity, "public_key"));
		TwitterWrapper.init(game.getTwitterCallback());
		// Set last, so if any service's init throws, sGame stays null and the guarded calls keep
		// doing nothing.
		sGame = game;
	}

	public static void onCreate(Bundle bundle) {
		AlawarFrameworkWrapper.onCreate(bundle);
		// The Alawar framework gets both onCreate and onStart from the activity's onCreate.
		AlawarFrameworkWrapper.onStart();
	}

	public static void onResume() {
		FlurryAgentWrapper.onResume();
	}

	public static void onGameStarted() {
		AlawarFrameworkWrapper.startSession();
	}

	public static void onDestroy() {
		AlawarFrameworkWrapper.onStop();
		AlawarFrameworkWrapper.onDestroy();
		if (sGame != null) {
			// Ending the Flurry session needs the activity that init stored.
			FlurryAgentWrapper.endSession(sGame.getActivity());
		}
		GooglePlayBillingWrapper.dispose();
	}

	public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sGame != null) {
			GooglePlayBillingWrapper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * True when the press was consumed: the Flurry catalog is open.
	 */
	public static boolean onBackPressed() {
		return FlurryAgentWrapper.isCatalogOpen();
	}

	public static void OnNewIntent(Intent intent) {
		if (sGame != null) {
			TwitterWrapper.onNewIntent(intent);
		}
	}

	public static boolean sendTweet(String message, int messageID) {
		// Short-circuits: without init, false is returned and Twitter is not touched.
		return sGame != null && TwitterWrapper.sendTweet(message, messageID);
	}

	public static boolean sendTweet(String imagePath, String message, int messageID) {
		return sGame != null && TwitterWrapper.sendTweet(imagePath, message, messageID);
	}

	public static boolean isAuthorizedInTwitter(String message) {
		return sGame != null && TwitterWrapper.isAuthorized(message);
	}
}
