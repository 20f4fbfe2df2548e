// Stand-in for the Alawar offer library's framework: it shows no offers and reaches no service.
// It keeps the registered observers and the cached anchors, tells the observers of sessions and
// shown interstitials, hands out one bonus code per run of the app, and logs each call under the
// tag "AlawarFramework".
package com.alawar.offerlib;

import android.app.Activity;
import android.util.Log;

import com.alawar.offerlib.model.AlawarAnchor;
import com.alawar.offerlib.model.AlawarCompletedOffer;
import com.alawar.offerlib.model.AlawarSession;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlawarFramework {
	private static final String TAG = "AlawarFramework";
	private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
	private static final AlawarFramework sShared = new AlawarFramework();

	private final List<AlawarObserver> mObservers = new ArrayList<AlawarObserver>();
	private final Map<String, AlawarAnchor> mCached = new HashMap<String, AlawarAnchor>();
	private final String mBonusCode;
	private int mSessions;

	private AlawarFramework() {
		SecureRandom random = new SecureRandom();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 10; i++) {
			code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
		}
		mBonusCode = code.toString();
	}

	public static AlawarFramework sharedFramework() {
		return sShared;
	}

	public void onCreate(Activity activity, String appId, String appKey) {
		Log.i(TAG, "onCreate(" + appId + ")");
	}

	public void onStart(Activity activity) {
		Log.i(TAG, "onStart");
	}

	public void onStop(Activity activity) {
		Log.i(TAG, "onStop");
	}

	public void onDestroy(Activity activity) {
		Log.i(TAG, "onDestroy");
	}

	public void registerObserver(AlawarObserver observer) {
		Log.i(TAG, "registerObserver");
		mObservers.add(observer);
	}

	public void unregisterObserver(AlawarObserver observer) {
		Log.i(TAG, "unregisterObserver");
		mObservers.remove(observer);
	}

	public void startSession() {
		AlawarSession session = new AlawarSession(String.valueOf(++mSessions));
		Log.i(TAG, "startSession: " + session);
		for (AlawarObserver observer : new ArrayList<AlawarObserver>(mObservers)) {
			observer.onSessionStarted(session);
		}
	}

	/** Shows the anchor's interstitial: the cached anchor, or a new one. */
	public void showInterstitial(String anchorId) {
		AlawarAnchor anchor = mCached.get(anchorId);
		if (anchor == null) {
			anchor = new AlawarAnchor(anchorId);
		}
		Log.i(TAG, "showInterstitial(" + anchorId + ")");
		for (AlawarObserver observer : new ArrayList<AlawarObserver>(mObservers)) {
			observer.onAnchorShown(anchorId, anchor);
		}
	}

	public void cacheInterstitial(String anchorId) {
		Log.i(TAG, "cacheInterstitial(" + anchorId + ")");
		if (!mCached.containsKey(anchorId)) {
			mCached.put(anchorId, new AlawarAnchor(anchorId));
		}
	}

	/** The user's bonus code: made once per run of the app. */
	public String getUserBonusCode() {
		return mBonusCode;
	}

	/**
	 * Delivers a completed offer to the registered observers. Only the ad service completes offers,
	 * so only tests call this, standing in for it.
	 */
	public void completeOffer(AlawarCompletedOffer offer) {
		Log.i(TAG, "completeOffer(" + offer.getId() + ")");
		for (AlawarObserver observer : new ArrayList<AlawarObserver>(mObservers)) {
			observer.onOfferCompleted(offer);
		}
	}
}
