// SKELETON: to be written for real (issue 3). Stand-in for the Alawar offer library's framework.
package com.alawar.offerlib;

import android.app.Activity;

public class AlawarFramework {
	public static AlawarFramework sharedFramework() { throw new UnsupportedOperationException("TODO"); }
	public void onCreate(Activity activity, String appId, String appKey) { throw new UnsupportedOperationException("TODO"); }
	public void onStart(Activity activity) { throw new UnsupportedOperationException("TODO"); }
	public void onStop(Activity activity) { throw new UnsupportedOperationException("TODO"); }
	public void onDestroy(Activity activity) { throw new UnsupportedOperationException("TODO"); }
	public void registerObserver(AlawarObserver observer) { throw new UnsupportedOperationException("TODO"); }
	public void unregisterObserver(AlawarObserver observer) { throw new UnsupportedOperationException("TODO"); }
	public void startSession() { throw new UnsupportedOperationException("TODO"); }
	public void showInterstitial(String anchorId) { throw new UnsupportedOperationException("TODO"); }
	public void cacheInterstitial(String anchorId) { throw new UnsupportedOperationException("TODO"); }
}
