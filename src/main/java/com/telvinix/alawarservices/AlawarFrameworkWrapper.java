package com.telvinix.alawarservices;

import android.app.Activity;
import android.os.Bundle;

import com.alawar.offerlib.AlawarFramework;
import com.alawar.offerlib.AlawarObserver;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

/**
 * Wrapper class that wraps AlawarFramework api.
 *
 */
public class AlawarFrameworkWrapper {

	private static final String TAG = "TelvinixAlawarFrameworkWrapper";

	/**
	 * Empty defaults make checkInitializion fail until init supplies real values.
	 */
	private static AlawarObserver	sObserver 		= null;
	private static Activity			sActivity 		= null;
	private static PostCallback 	sPostCallback 	= null;
	private static String 			sAppId 			= "";
	private static String 			sAppKey 		= "";
	
	/**
	 * Initialize AlawarFrameworkWrapper. The other methods do nothing unless
	 * every value given here is set.
	 * @param observer custom AlawarObserver that handling Alawar events. Must be non null.
	 * @param activity supported activity. Must be non null.
	 * @param givenPostCallback callback that allows to call methods in main thread. Must
	 * be non null.
	 * @param appId application id that is associated in Alawar. Must be non empty.
	 * @param appKey application key that is associated in Alawar. Must be non empty.
	 */
	public static void init(AlawarObserver observer, Activity activity, PostCallback givenPostCallback, String appId, String appKey) {
		sObserver 		= observer;
		sActivity 		= activity;
		sPostCallback 	= givenPostCallback;
		sAppId 			= appId;
		sAppKey 		= appKey;
	}
	
	/**
	 * Initialize AlawarFrameworkWrapper with a DefaultAlawarObserver. The other methods
	 * do nothing unless every value given here is set.
	 * @param activity supported activity. Must be non null.
	 * @param givenPostCallback callback that allows to call methods in main thread. Must
	 * be non null.
	 * @param appId application id that is associated in Alawar. Must be non empty.
	 * @param appKey application key that is associated in Alawar. Must be non empty.
	 */
	public static void init(Activity activity, PostCallback givenPostCallback, String appId, String appKey) {
		init(new DefaultAlawarObserver(givenPostCallback), activity, givenPostCallback, appId, appKey);
	}
	
	/**
	 * Checks that initialization of AlawarFrameworkWrapper is done properly.
	 * @param operationName operation name that can be used in logging
	 * @return true, if AlawarFrameworkWrapper is initialized properly
	 * and false otherwise.
	 */
	private static boolean checkInitializion (String operationName) {
		boolean result = false;
		String errorBuffer = "";
	
		operationName = (operationName == null || operationName.trim().length() == 0) ? "UnknownOperation" : operationName;
		if (sActivity == null)
			errorBuffer += " Activity is not set.";
		if (sPostCallback == null)
			errorBuffer += " PostCallback is not set.";
		if (sObserver == null)
			errorBuffer += " Observer is not set.";
		if (sAppId == null || sAppId.trim().length() == 0)
			errorBuffer += " AppId is empty.";
		if (sAppKey == null || sAppKey.trim().length() == 0)
			errorBuffer += " AppSignature is empty.";
			
		if (errorBuffer.length() != 0) {
			Log.e(TAG, operationName + " is failed. Alawar Framework is not initialzed!" + errorBuffer);
		}
		else {
			Log.d(TAG, operationName + " is finished!");
			result = true;
		}
		
		return result;
	}

	/**
	 * Handles the activity onStart event
	 */
	public static void onStart() {
		if(checkInitializion("onStart")) {
			// The observer is registered after the framework's onStart, and onStop unregisters it
			// before the framework's onStop, so the two calls mirror each other.
			AlawarFramework.sharedFramework().onStart(sActivity);
			AlawarFramework.sharedFramework().registerObserver(sObserver);
		}
	}

	/**
	 * Handle the activity onDestroy event
	 */
	public static void onDestroy() {
		if(checkInitializion("onDestroy")) {
			AlawarFramework.sharedFramework().onDestroy(sActivity);
		}
	}

	/**
	 * Handle the activity onStop event
	 */
	public static void onStop() {
		if(checkInitializion("onStop")) {
			// Unregister first so no events reach the observer while the framework stops.
			AlawarFramework.sharedFramework().unregisterObserver(sObserver);
			AlawarFramework.sharedFramework().onStop(sActivity);
		}
	}

	/**
	 * Handle the activity onCreate event.
	 * @param bundle is ignored
	 */
	public static boolean onCreate(Bundle bundle) {
		if(checkInitializion("onCreate")) {
			AlawarFramework.sharedFramework().onCreate(sActivity, sAppId, sAppKey);
		}
		// Returns true even when initialisation is incomplete and nothing was called.
		return true;
	}

	/**
	 * Start new user session.
	 */
	public static void startSession() {
		if(checkInitializion("startSession")) {
			AlawarFramework.sharedFramework().startSession();
		}
	}

	/**
	 * Show specific interstitial on the main thread.
	 * @param anchorId anchor id that gives to interstitial.
	 */
	public static void showInterstitial(final String anchorId) {
		if(checkInitializion("showInterstitial: " + anchorId)) {	
			// The check runs on the calling thread. Only the framework call is moved to the main
			// thread.
			sPostCallback.postToMainThread(new Runnable() {
				@Override
				public void run() {
					AlawarFramework.sharedFramework().showInterstitial(anchorId);
				}
			});		
		}
	}

	/**
	 * Cache specific interstitial on the main thread.
	 * @param anchorId anchor id that gives to interstitial.
	 */
	public static void cacheInterstitial(final String anchorId) {
		if(checkInitializion("cacheInterstitial: " + anchorId)) {
			// Same threading as showInterstitial. Caching can be requested from any thread.
			sPostCallback.postToMainThread(new Runnable() {
				@Override
				public void run() {
					AlawarFramework.sharedFramework().cacheInterstitial(anchorId);
				}
			});
		}
	}	
}
