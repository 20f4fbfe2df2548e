// Stand-in for the Alawar offer library's user session.
package com.alawar.offerlib.model;

public class AlawarSession {
	private final String mId;

	public AlawarSession(String id) {
		mId = id;
	}

	@Override
	public String toString() {
		return "AlawarSession " + mId;
	}
}
