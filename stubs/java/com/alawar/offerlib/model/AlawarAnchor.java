// Stand-in for the Alawar offer library's anchor: a place in the game where an interstitial shows.
package com.alawar.offerlib.model;

public class AlawarAnchor {
	private final String mId;

	public AlawarAnchor(String id) {
		mId = id;
	}

	@Override
	public String toString() {
		return "AlawarAnchor " + mId;
	}
}
