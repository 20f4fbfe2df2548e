/*
 * Helpers for the Robolectric tests. Tests prepare the files folder with writeGameXml, or a served
 * folder with copyOfSamples and serve, and only then call start, because the settings written
 * there steer what start-up does. idleUntil then drives the main looper while the game's
 * background threads work, and logged reads what they reported.
 */
package com.telvinix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvinix.FarmFrenzy3.MainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * What the tests share: the game activity started as the host starts it, the local server, the
 * main looper run until something happens, and the log.
 */
public class GameRun {
	/** The sample resource files that the start serves. */
	public static final File SAMPLE_FILES = new File("stubs/www");

	public static ActivityController<MainActivity> start() {
		// setup runs the whole launch sequence (create, start, resume and so on) before returning
		// the controller.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** The game's files folder, emptied, with game.xml written there and kept by .loadmain. */
	public static File writeGameXml(String xml) throws IOException {
		// The Robolectric application's external files folder. Emptying it first keeps files from
		// an earlier test from changing what start-up finds.
		File dir = org.robolectric.RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		deleteTree(dir);
		dir.mkdirs();
		Files.writeString(new File(dir, "game.xml").toPath(), xml);
		new File(dir, ".loadmain").createNewFile();
		return dir;
	}

	/** A copy of the sample files in a new folder, to serve or change. */
	public static File copyOfSamples() throws IOException {
		File dir = Files.createTempDirectory("www").toFile();
		// Flat copy: only top-level entries are copied. A subfolder would arrive empty.
		for (File f : SAMPLE_FILES.listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		return dir;
	}

	public static LocalServer serve(int port, File folder) throws IOException {
		return LocalServer.start(port, folder);
	}

	/** Runs the main looper until condition holds; false when 10 seconds pass first. */
	public static boolean idleUntil(BooleanSupplier condition) {
		// Wall-clock deadline, so the 10 seconds include the time background threads take, not
		// only looper work.
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			// Runs every task posted so far, including ones that background threads have posted
			// since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// The short pause lets background threads make progress between passes; an
				// interrupt ends the wait with false.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** True when a line under tag holds text. */
	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	public static void deleteTree(File file) {
		// listFiles is null for a plain or missing file, which ends the recursion. Children are
		// deleted before their folder, because a non-empty folder cannot be deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}
}
