/*
 * Lets MarketingTools reach the activity, the main-thread poster and the Twitter and Facebook
 * callbacks without depending on the game's activity class.
 */
package com.telvinix.marketing;

import android.app.Activity;

import com.telvinix.PostCallback;
import com.telvinix.facebook.FacebookCallback;
import com.telvinix.twitter.TwitterWrapperCallback;

/**
 * What the marketing services need from the game activity.
 */
public interface IGameActivity {
	public Activity getActivity();
	public PostCallback getCallback();
	public TwitterWrapperCallback getTwitterCallback();
	public FacebookCallback getFacebookCallback();
}
