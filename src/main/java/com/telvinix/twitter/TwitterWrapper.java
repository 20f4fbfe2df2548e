/*
 * Every network call runs on a new thread, and its results come back to the main thread through
 * sMain. That makes the static state (callback, request token, pending action) change only on the
 * main thread, except where sPending is set by a caller. init must come first, because prefs()
 * goes through sCallback. After that, sendTweet or isAuthorized either posts straight away or
 * starts signIn. signIn stores the pending action, and onNewIntent later stores the token and runs
 * that action once. A failure at any step is only logged, and no callback is made.
 */
package com.telvinix.twitter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.telvinix.diag.Log;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts the game's tweets through twitter4j (service URLs and consumer key in twitter4j.properties).
 * The access token is kept in the app's preferences; without one, sign-in runs first in the browser,
 * returns through the callback URL to onNewIntent, and the tweet kept meanwhile is posted then.
 */
public class TwitterWrapper {
	private static final String TAG = "TwitterWrapper";
	/** The app's callback URL, in an intent-filter of the game activity. */
	private static final String CALLBACK_URL = "telvinixgame://twitter";
	/**
	 * Preference file and keys for the access token. Whether the TOKEN key is present is the only
	 * thing that decides if sign-in is needed.
	 */
	private static final String PREFS = "twitter";
	private static final String TOKEN = "token";
	private static final String SECRET = "secret";

	/**
	 * Main-thread handler. The browser start, onAuthenticate and onTweetSend all run through it.
	 */
	private static final Handler sMain = new Handler(Looper.getMainLooper());
	private static TwitterWrapperCallback sCallback;
	/**
	 * Set on the main thread once signIn has a request token. onNewIntent trades it, along with
	 * the verifier, for the access token.
	 */
	private static RequestToken sRequestToken;
	/** What to post once signed in. */
	private static volatile Runnable sPending;

	/**
	 * Must be called before any other method here, because prefs() dereferences this callback.
	 */
	public static void init(TwitterWrapperCallback callback) {
		sCallback = callback;
	}

	/**
	 * True when a token is kept; otherwise starts sign-in and posts message (unconfirmed) after it.
	 */
	public static boolean isAuthorized(final String message) {
		if (prefs().contains(TOKEN)) {
			return true;
		}
		// With a null messageID, post skips onTweetSend, so this message is sent without
		// confirmation.
		signIn(() -> post(null, message, null));
		return false;
	}

	/** True when the post was started, false when sign-in comes first. */
	public static boolean sendTweet(String message, int messageID) {
		return sendTweet(null, message, messageID);
	}

	/** As sendTweet(message, messageID), with the image file as media (imagePath null: none). */
	public static boolean sendTweet(final String imagePath, final String message, final int messageID) {
		if (!prefs().contains(TOKEN)) {
			// The tweet is kept as the pending action and runs from onNewIntent once the token has
			// been stored.
			signIn(() -> post(imagePath, message, messageID));
			return false;
		}
		post(imagePath, message, messageID);
		return true;
	}

	/** The browser's return to the callback URL: trades the verifier for the access token. */
	public static void onNewIntent(Intent intent) {
		Uri data = intent.getData();
		// Any other intent returns without effect: one that is not a VIEW, has no data, points at
		// another URL, or carries no oauth_verifier.
		if (!Intent.ACTION_VIEW.equals(intent.getAction()) || data == null
				|| !data.toString().startsWith(CALLBACK_URL) || data.getQueryParameter("oauth_verifier") == null) {
			return;
		}
		final String verifier = data.getQueryParameter("oauth_verifier");
		// Copied before the thread starts, so the exchange uses the token that was current when
		// this intent arrived.
		final RequestToken requestToken = sRequestToken;
		new Thread(() -> {
			try {
				AccessToken token = new TwitterFactory().getInstance().getOAuthAccessToken(requestToken, verifier);
				// commit writes the token before the main-thread task is posted. The pending post
				// therefore finds TOKEN and SECRET when it reads them.
				prefs().edit().putString(TOKEN, token.getToken()).putString(SECRET, token.getTokenSecret()).commit();
				sMain.post(() -> {
					sCallback.onAuthenticate();
					// The pending action is taken and cleared together, so it runs at most once; a
					// later callback finds null.
					Runnable pending = sPending;
					sPending = null;
					if (pending != null) {
						pending.run();
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "sign-in failed: " + e);
			}
		}).start();
	}

	/** Keeps pending, gets a request token and opens the authorisation page in the browser. */
	private static void signIn(Runnable pending) {
		// Replaces any earlier pending action, so only the latest request is sent after sign-in.
		sPending = pending;
		new Thread(() -> {
			try {
				final RequestToken token = new TwitterFactory().getInstance().getOAuthRequestToken(CALLBACK_URL);
				sMain.post(() -> {
					// Stored on the main thread before the browser opens, so it is already set
					// when the callback URL comes back.
					sRequestToken = token;
					sCallback.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthorizationURL())));
				});
			} catch (Exception e) {
				Log.e(TAG, "sign-in failed: " + e);
			}
		}).start();
	}

	/** Posts the status off the main thread; confirms messageID (when not null) on the main thread. */
	private static void post(final String imagePath, final String message, final Integer messageID) {
		// The preferences are fetched on the calling thread; the token and secret are read inside
		// the worker thread.
		final SharedPreferences prefs = prefs();
		new Thread(() -> {
			try {
				StatusUpdate update = new StatusUpdate(message);
				if (imagePath != null) {
					update.setMedia(new File(imagePath));
				}
				new TwitterFactory().getInstance(new AccessToken(prefs.getString(TOKEN, null),
						prefs.getString(SECRET, null))).updateStatus(update);
				if (messageID != null) {
					// The confirmation goes out only after updateStatus succeeds and only for a
					// real messageID. On an exception, only a log line is written.
					sMain.post(() -> sCallback.onTweetSend(messageID));
				}
			} catch (Exception e) {
				Log.e(TAG, "tweet not sent: " + e);
			}
		}).start();
	}

	private static SharedPreferences prefs() {
		return sCallback.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
