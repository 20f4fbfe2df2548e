/*
 * Base activity for the native engine. The engine library loads with the class. onCreate records
 * the instance behind self() and then calls Init, which starts the engine with the external files
 * folder and the current back-buffer colour depth. A subclass that overrides Init can start the
 * engine later, so setBackBufferColorDepth only has an effect if it is called before Init runs.
 * The static post method sends work to the main thread through the instance's Handler.
 */
package com.telvinix.sf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telvinix.PostCallback;

import java.io.File;

/**
 * The engine's base activity. Init starts the native engine; the game activity defers it until
 * its resources are in place.
 */
public class MainActivity extends Activity implements PostCallback {
	static {
		System.loadLibrary("engine");
	}

	private static MainActivity sSelf;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mBackBufferColorDepth = 16;

	public static MainActivity self() {
		return sSelf;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sSelf = this;
		Init();
	}

	protected void Init() {
		nativeStart(getExternalFilesDir().getPath(), mBackBufferColorDepth);
	}

	public static void post(Runnable runnable) {
		// self() is null until onCreate has run, so this call needs the activity to have been
		// created first.
		self().postToMainThread(runnable);
	}

	@Override
	public void postToMainThread(Runnable runnable) {
		mHandler.post(runnable);
	}

	public void setBackBufferColorDepth(int depth) {
		mBackBufferColorDepth = depth;
	}

	/**
	 * The game's files folder.
	 */
	public File getExternalFilesDir() {
		return getExternalFilesDir(null);
	}

	private static native void nativeStart(String filesDir, int backBufferColorDepth);
}
