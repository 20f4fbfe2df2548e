/*
 * Immutable value holding one install time from the rewards list; Connector builds it.
 */
package com.telvinix.flurry;

/**
 * One entry of the rewards list: an offered app that the user installed.
 */
public class FlurryReward {
	private final long mInstallTime;

	public FlurryReward(long installTime) {
		mInstallTime = installTime;
	}

	/**
	 * When the app was installed, as the service gives it (milliseconds since the epoch).
	 */
	public long getInstallTime() {
		return mInstallTime;
	}
}
