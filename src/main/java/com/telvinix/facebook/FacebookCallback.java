/*
 * Callbacks the game implements for Facebook sign-in results and for shared messages, identified
 * by ID.
 */
package com.telvinix.facebook;

import com.facebook.model.GraphUser;

/**
 * The game's answers to Facebook sign-in and sharing.
 */
public interface FacebookCallback {
	public void onLoginSuccessful(GraphUser user);
	public void onLoginFail();
	public void onMessageShared(int messageID);
}
