/*
 * Keeps the running Application in a static field so that isDebugAssembly can read its debuggable
 * flag; until onCreate has run, that method returns false.
 */
package com.telvinix.sf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

/**
 * The game's Application; tells whether this build is a debug one.
 */
public class CAndroidApplication extends Application {
	private static CAndroidApplication sInstance;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public static boolean isDebugAssembly() {
		return sInstance != null && (sInstance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
