/*
 * A bare progress-spinner screen that remembers its live instance in a static field, so that
 * close() can finish it from elsewhere.
 */
package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * A waiting screen; close() finishes the one showing, if any.
 */
public class WaitActivity extends Activity {
	private static WaitActivity sShowing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this));
		sShowing = this;
	}

	@Override
	protected void onDestroy() {
		// Clears the field only if it still points here, so a newer instance created before this
		// one is destroyed stays reachable.
		if (sShowing == this) {
			sShowing = null;
		}
		super.onDestroy();
	}

	public static void close() {
		if (sShowing != null) {
			sShowing.finish();
		}
	}
}
