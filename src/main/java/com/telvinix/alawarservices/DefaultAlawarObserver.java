package com.telvinix.alawarservices;

import com.alawar.offerlib.AlawarException;
import com.alawar.offerlib.AlawarObserver;
import com.alawar.offerlib.model.AlawarAnchor;
import com.alawar.offerlib.model.AlawarCompletedOffer;
import com.alawar.offerlib.model.AlawarSession;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

/**
 * Default handle of Alawar events.
 * The constructor is package-private.
 */
public class DefaultAlawarObserver implements AlawarObserver {

	private static final String TAG = "TelvinixDefaultAlawarObserver";
	
	private PostCallback mPostCallback;
	
	/**
	 * Initialize Default handler for Alawar events.
	 * @param postCallback PostCallback kept by the observer.
	 */
	DefaultAlawarObserver(PostCallback postCallback) {
		this.mPostCallback = postCallback;
	}

	/**
	 * Handle of closing anchor view.
	 * @param anchorId anchor id, ignored if null.
	 * @param alawarAnchor the anchor.
	 */
	@Override
	public void onAnchorCompleted(String anchorId, AlawarAnchor alawarAnchor) {
		if (anchorId != null)
			Log.d(TAG, "Anchor " + anchorId + " has been completed");
	}

	/**
	 * Action, happend when new anchor became open.
	 * @param anchorId anchor id, ignored if null.
	 * @param alawarAnchor the anchor.
	 */
	@Override
	public void onAnchorShown(String anchorId, AlawarAnchor alawarAnchor) {
		if (anchorId != null)
			Log.d(TAG, "Anchor " + anchorId + " has been shown");
	}

	/**
	 * Handle of exception, that have happend
	 * @param alawarException the exception, may be null.
	 */
	@Override
	public void onError(AlawarException alawarException) {
		if (alawarException != null) {
			Log.d(TAG, "Exception has happend: " + alawarException.getMessage());
			alawarException.printStackTrace();
		}
		else
			Log.e(TAG, "Exception has happend: " + "UNKNOWN EXCEPTION");
	}
	
	/**
	 * Handle of closing offer, receive as a parameter object, that encapsulates 
	 * information about performed action.
	 * @param alawarCompletedOffer the completed offer, may be null.
	 * @return true, if offer was handled correctly, false otherwise.
	 */
	@Override
	public boolean onOfferCompleted(AlawarCompletedOffer alawarCompletedOffer) {
		// Without an offer there is no id to report, so the native callback is skipped.
		if (alawarCompletedOffer == null) {
			Log.e(TAG, "Offer is null!");
			return false;
		}
		Log.d(TAG, "Anchor " + alawarCompletedOffer.getId() + " has been completed.");
		if (alawarCompletedOffer.getTier() != null) { 
			Log.d(TAG, "Anchor " + alawarCompletedOffer.getId() + 
					" has been completed. Tier id is: " + alawarCompletedOffer.getTier().getId() + 
					". Tier title is: " + alawarCompletedOffer.getTier().getTitle());
		}
		// The tier id is taken as the reward amount. Tier id "5" gives 5, while a missing tier or
		// an id like "gold" throws inside the try and leaves 1.
		int amount = 1;
		try {
			amount = Integer.parseInt(alawarCompletedOffer.getTier().getId());
		} catch (Exception e) {
			Log.w(TAG, "Can't convert tierId to int, considered amount as 1");
		}
		// Every non-null offer reaches the native side, even with the fallback amount.
		onOfferComplete(alawarCompletedOffer.getId(), amount);
		return true;
	}

	/**
	 * Create new session
	 * @param alawarSession the session, may be null.
	 */
	@Override
	public void onSessionStarted(AlawarSession alawarSession) {
		// Session start is only logged, and nothing is forwarded to native code.
		if (alawarSession != null) {
			Log.d(TAG, "Session is started. Session: " + alawarSession.toString());
		}
		else
			Log.e(TAG, "Session is NULL");
	}
	
	/**
	 * Native function, that are called, when an offer was completed.
	 * @param offerId id of completed offer
	 * @param amount amount taken from the tier id, 1 if it can't be read.
	 */
	private native static void onOfferComplete(String offerId, int amount);
}
