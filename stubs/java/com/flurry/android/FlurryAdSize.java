// Stand-in for the Flurry SDK's ad sizes.
package com.flurry.android;

public enum FlurryAdSize {
	/**
	 * Flurry's enum also has BANNER_TOP and BANNER_BOTTOM.
	 */
	FULLSCREEN
}
