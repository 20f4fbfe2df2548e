/*
 * The game implements this and passes it to TwitterWrapper.init. TwitterWrapper calls the two
 * on-methods on the main thread.
 */
package com.telvinix.twitter;

import android.content.Context;

/**
 * The game's side of TwitterWrapper: its context, and what to do once signed in or once a tweet
 * is sent.
 */
public interface TwitterWrapperCallback {
	public Context getContext();
	public void onTweetSend(int messageID);
	public void onAuthenticate();
}
