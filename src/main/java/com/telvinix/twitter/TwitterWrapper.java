package com.telvinix.twitter;

import android.content.Intent;

// SKELETON: to be written for real (issue 7)
public class TwitterWrapper {
	public static void init(TwitterWrapperCallback callback) { throw new UnsupportedOperationException("TODO"); }
	public static boolean isAuthorized(String message) { throw new UnsupportedOperationException("TODO"); }
	public static boolean sendTweet(String message, int messageID) { throw new UnsupportedOperationException("TODO"); }
	public static boolean sendTweet(String imagePath, String message, int messageID) { throw new UnsupportedOperationException("TODO"); }
	public static void onNewIntent(Intent intent) { throw new UnsupportedOperationException("TODO"); }
}
