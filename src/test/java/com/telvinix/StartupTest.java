/*
 * Robolectric tests of the game's startup: the engine starts once game.xml and the resource files
 * are in the external files folder, an existing game.xml is kept as it is, and a missing or
 * malformed one ends in an error dialog. Each test serves files through GameRun.serve and starts
 * the activity with GameRun.start. It then polls with GameRun.idleUntil and judges the result by
 * "Engine" log lines and the files left in the folder.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void startsTheEngineOnceTheResourcesAreIn() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Emptying the folder first means game.xml and game.pack can only be there afterwards
		// because startup put them there.
		GameRun.deleteTree(dir);
		// Port 8080 is used because no game.xml is written here, so the shipped settings apply,
		// and those expect 8080.
		LocalServer server = GameRun.serve(LocalServer.DEFAULT_PORT, GameRun.SAMPLE_FILES);
		try {
			GameRun.start();
			assertTrue(GameRun.idleUntil(() -> GameRun.logged("Engine", "engine started")));
		} finally {
			// Stopping in finally frees the port even when the wait fails, so later tests can bind
			// it.
			server.stop();
		}
		assertTrue(GameRun.logged("Engine", "back buffer 16 bits"));
		// The copied game.xml must equal the bundled asset exactly, compared as text.
		assertEquals(new String(RuntimeEnvironment.getApplication().getAssets().open("game.xml").readAllBytes()),
				Files.readString(new File(dir, "game.xml").toPath()));
		assertTrue(new File(dir, "game.pack").exists());
	}

	@Test
	public void loadmainKeepsGameXmlWhoseDebugAndKindleFireRulesApply() throws Exception {
		// The assertions below expect these settings to show: a Kindle Fire gets a 24-bit back
		// buffer instead of 16, and the wrapper's tag has log entries.
		com.telvinix.diag.Log.setLogLevel(android.util.Log.INFO);
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("Kindle Fire");
		// Port 0 takes a free port, and its number goes into download_link below.
		LocalServer server = GameRun.serve(0, GameRun.SAMPLE_FILES);
		try {
			String xml = "<settings download_link=\"http://127.0.0.1:" + server.getPort() + "\" debug=\"2\"/>";
			File dir = GameRun.writeGameXml(xml);
			// Clearing the log leaves only this start's lines for logged() to find.
			ShadowLog.clear();
			GameRun.start();
			assertTrue(GameRun.idleUntil(() -> GameRun.logged("Engine", "engine started")));
			assertTrue(GameRun.logged("Engine", "back buffer 24 bits"));
			// A game.xml that is already present stays unchanged instead of being replaced by the
			// asset.
			assertEquals(xml, Files.readString(new File(dir, "game.xml").toPath()));
			assertFalse(ShadowLog.getLogsForTag("TelvinixAlawarFrameworkWrapper").isEmpty());
		} finally {
			server.stop();
			// Resetting the device fields keeps later tests on the default manufacturer and model.
			ShadowBuild.reset();
		}
	}

	@Test
	public void aMissingOrMalformedGameXmlEndsInTheErrorDialog() throws Exception {
		// null means there is no game.xml at all; the second value breaks off inside an attribute,
		// so it is malformed XML.
		for (String xml : new String[] { null, "<settings download_link=" }) {
			// An empty file is written and then deleted, so the folder exists but holds no
			// game.xml.
			File dir = GameRun.writeGameXml(xml == null ? "" : xml);
			if (xml == null) {
				new File(dir, "game.xml").delete();
			}
			Activity activity = GameRun.start().get();
			// Running the main looper's pending work lets the dialog appear before it is looked
			// up.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Error", shadowOf(dialog).getTitle().toString());
			assertFalse(GameRun.logged("Engine", "engine started"));
			dialog.cancel();
			// Cancelling the dialog is expected to finish the activity.
			assertTrue(GameRun.idleUntil(activity::isFinishing));
			// Resetting the dialog and log state keeps the second pass from seeing the first
			// pass's dialog or log lines.
			ShadowAlertDialog.reset();
			ShadowLog.clear();
		}
	}
}
