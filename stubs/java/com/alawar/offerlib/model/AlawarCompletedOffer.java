// Stand-in for the Alawar offer library's completed offer, with the tier the user reached.
package com.alawar.offerlib.model;

public class AlawarCompletedOffer {
	public static class Tier {
		private final String mId;
		private final String mTitle;

		public Tier(String id, String title) {
			mId = id;
			mTitle = title;
		}

		public String getId() {
			return mId;
		}

		public String getTitle() {
			return mTitle;
		}
	}

	private final String mId;
	private final Tier mTier;

	public AlawarCompletedOffer(String id, Tier tier) {
		mId = id;
		mTier = tier;
	}

	public String getId() {
		return mId;
	}

	public Tier getTier() {
		return mTier;
	}
}
