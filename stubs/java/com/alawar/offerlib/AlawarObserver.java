// Stand-in for the Alawar offer library's observer: the events its framework reports.
package com.alawar.offerlib;

import com.alawar.offerlib.model.AlawarAnchor;
import com.alawar.offerlib.model.AlawarCompletedOffer;
import com.alawar.offerlib.model.AlawarSession;

public interface AlawarObserver {
	void onAnchorCompleted(String anchorId, AlawarAnchor anchor);
	void onAnchorShown(String anchorId, AlawarAnchor anchor);
	void onError(AlawarException exception);
	boolean onOfferCompleted(AlawarCompletedOffer offer);
	void onSessionStarted(AlawarSession session);
}
