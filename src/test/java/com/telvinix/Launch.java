/*
 * A manual run rather than a check. It asserts nothing, ignores what idleUntil returns, and leaves
 * the outcome to be read from the printed log and dialog text.
 */
package com.telvinix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part and no more. Serves the sample resource files from stubs/www on
 * 127.0.0.1:8080, launches the game activity, runs the main looper until the engine has started
 * or a dialog asks or tells something, and prints the log and that dialog's text.
 * Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		// Sends log lines to standard output as they are written, instead of only keeping them for
		// getLogsForTag.
		ShadowLog.stream = System.out;
		LocalServer server = LocalServer.start(LocalServer.DEFAULT_PORT, GameRun.SAMPLE_FILES);
		try {
			GameRun.start();
			GameRun.idleUntil(() -> GameRun.logged("Engine", "engine started") || openDialog() != null);
		} finally {
			// Stopped in finally, so the port is freed even if start-up throws.
			server.stop();
		}
		AlertDialog dialog = openDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}

	private static AlertDialog openDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is itself an AlertDialog, so it is excluded here. That way a progress
		// display does not end the wait as if it were a question. Only a dialog that is still
		// showing counts.
		return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
	}
}
