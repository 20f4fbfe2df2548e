// Stand-in for the Flurry analytics and ads SDK: it sends nothing and shows no ads. Each session
// start and end, event (with its parameters), location setting and ad call is logged under the tag
// "FlurryAgent"; no ad is ever available.
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Map;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void setReportLocation(boolean report) {
		Log.i(TAG, "setReportLocation(" + report + ")");
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession(" + apiKey + ")");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void initializeAds(Context context) {
		Log.i(TAG, "initializeAds");
	}

	/** Asks for an ad to place in viewGroup; there is none, so false. */
	public static boolean getAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size, long timeout) {
		// viewGroup is left untouched; the Flurry SDK fetches an ad and places it there when one
		// is available.
		Log.i(TAG, "getAd(" + adSpace + ", " + size + ", " + timeout + "): no ad");
		return false;
	}

	public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) {
		Log.i(TAG, "isAdAvailable(" + adSpace + ", " + size + ", " + timeout + "): no ad");
		return false;
	}

	public static void onEvent(String event) {
		Log.i(TAG, "onEvent(" + event + ")");
	}

	public static void onEvent(String event, Map<String, String> parameters) {
		Log.i(TAG, "onEvent(" + event + ", " + parameters + ")");
	}
}
