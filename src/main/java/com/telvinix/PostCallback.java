/*
 * A single method the engine calls to hand runnables to the main thread.
 */
package com.telvinix;

/**
 * Runs work on the main thread for code that may be called from the engine's threads.
 */
public interface PostCallback {
	public void postToMainThread(Runnable runnable);
}
