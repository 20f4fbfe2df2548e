// SKELETON: to be written for real (issue 3). Stand-in for the Flurry analytics and ads SDK.
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Map;

public class FlurryAgent {
	public static void setReportLocation(boolean report) { throw new UnsupportedOperationException("TODO"); }
	public static void onStartSession(Context context, String apiKey) { throw new UnsupportedOperationException("TODO"); }
	public static void onEndSession(Context context) { throw new UnsupportedOperationException("TODO"); }
	public static void initializeAds(Context context) { throw new UnsupportedOperationException("TODO"); }
	public static boolean getAd(Context context, String adSpace, ViewGroup viewGroup, FlurryAdSize size, long timeout) { throw new UnsupportedOperationException("TODO"); }
	public static boolean isAdAvailable(Context context, String adSpace, FlurryAdSize size, long timeout) { throw new UnsupportedOperationException("TODO"); }
	public static void onEvent(String event) { throw new UnsupportedOperationException("TODO"); }
	public static void onEvent(String event, Map<String, String> parameters) { throw new UnsupportedOperationException("TODO"); }
}
