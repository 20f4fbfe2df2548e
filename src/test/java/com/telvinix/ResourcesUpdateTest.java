/*
 * Tests the resource update that runs at start-up against a local server. version.txt is fetched
 * first. Then only the pack and the archives whose checksum in that list changed are fetched:
 * archives are unpacked into the files folder, and the pack is saved there as game.pack. Further
 * tests cover a zip entry that leaves the folder, a cancel mid-download, a missing link, the Wi-Fi
 * question, and a refused expansion licence. Each start writes game.xml with download_link
 * pointing at a server on a port picked at run time.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.telvinix.resourcesmanager.ResourcesManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ResourcesUpdateTest {
	@Test
	public void updatesFetchOnlyWhatTheListChanged() throws Exception {
		File www = GameRun.copyOfSamples();
		// Port 0 lets the server pick a free port, which getPort then gives for the link.
		LocalServer server = GameRun.serve(0, www);
		try {
			File dir = GameRun.writeGameXml("<settings download_link=\"http://127.0.0.1:" + server.getPort() + "\"/>");
			// A first start with an empty files folder fetches the list and then everything in it,
			// in this order.
			assertEquals(Arrays.asList("/version.txt", "/sounds.zip", "/textures.zip", "/resources.pack"), startGame(server));
			// Unpacked from sounds.zip into the files folder.
			assertTrue(new File(dir, "sounds.cfg").exists());
			assertEquals(Files.readString(new File(www, "version.txt").toPath()),
					Files.readString(new File(dir, "version.txt").toPath()));
			assertEquals(Files.readString(new File(www, "resources.pack").toPath()), Files.readString(new File(dir, "game.pack").toPath()));

			// Nothing in the list changed, so only the list itself is fetched again.
			assertEquals(Arrays.asList("/version.txt"), startGame(server));

			// A new textures.zip and a list with its new MD5. Only that archive is fetched, and
			// its file replaces the old one.
			writeZip(new File(www, "textures.zip"), "textures.cfg", "farm=farm2.png\n");
			writeList(www);
			assertEquals(Arrays.asList("/version.txt", "/textures.zip"), startGame(server));
			assertEquals("farm=farm2.png\n", Files.readString(new File(dir, "textures.cfg").toPath()));

			// The pack changes the same way and is fetched alone, again saved as game.pack.
			Files.writeString(new File(www, "resources.pack").toPath(), "A new pack.\n");
			writeList(www);
			assertEquals(Arrays.asList("/version.txt", "/resources.pack"), startGame(server));
			assertEquals("A new pack.\n", Files.readString(new File(dir, "game.pack").toPath()));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aZipEntryOutsideTheFilesFolderIsRefusedAndTheArchiveQueuedAgain() throws Exception {
		File www = GameRun.copyOfSamples();
		// The entry resolves to the parent of the files folder. It must be refused and the archive
		// queued again.
		writeZip(new File(www, "sounds.zip"), "../evil.txt", "outside");
		writeList(www);
		LocalServer server = GameRun.serve(0, www);
		File dir = GameRun.writeGameXml("<settings download_link=\"http://127.0.0.1:" + server.getPort() + "\"/>");
		try {
			GameRun.start();
			// At least a second request for sounds.zip shows the archive was queued again after it
			// was refused.
			assertTrue(GameRun.idleUntil(() -> server.requests.stream().filter(r -> r.endsWith("/sounds.zip")).count() >= 2));
		} finally {
			server.stop();
		}
		// With the server gone the download ends in its error.
		assertTrue(GameRun.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog() != null));
		// The refused entry must not have been written outside the files folder.
		assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
		// The update never completes, so the engine must not start.
		assertFalse(GameRun.logged("Engine", "engine started"));
	}

	/** A cancel while the archives come ends the update: none is fetched or unpacked again. */
	@Test
	public void cancellingDuringTheArchivesStopsTheUpdate() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// The JDK's own HttpServer, so each response can be held back part way. It binds to
		// loopback on a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Serves the sample files; textures.zip stops halfway until the gate opens.
			String name = exchange.getRequestURI().getPath().substring(1);
			asked.add(name);
			byte[] bytes = Files.readAllBytes(new File(GameRun.SAMPLE_FILES, name).toPath());
			// Only textures.zip gets a non-zero split. Every other file sends zero bytes, waits
			// zero seconds, then sends the whole body.
			int half = name.equals("textures.zip") ? bytes.length / 2 : 0;
			// The full length is announced, so the client keeps waiting for the second half while
			// the gate is shut.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes, 0, half);
			exchange.getResponseBody().flush();
			try {
				// Waits up to 10 seconds for the gate on the split file; for the others, await
				// with zero returns at once.
				gate.await(half > 0 ? 10 : 0, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.getResponseBody().write(bytes, half, bytes.length - half);
			exchange.close();
		});
		server.start();
		try {
			GameRun.writeGameXml("<settings download_link=\"http://127.0.0.1:" + server.getAddress().getPort() + "\"/>");
			Activity activity = GameRun.start().get();
			assertTrue(GameRun.idleUntil(() -> asked.contains("textures.zip") && ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
			// Cancelled while textures.zip is stuck halfway, which must end the update and finish
			// the activity.
			ShadowAlertDialog.getLatestAlertDialog().cancel();
			assertTrue(GameRun.idleUntil(activity::isFinishing));
			// Opening the gate lets the held transfer end. The pause gives an update still running
			// time to ask for more. The list must stay at these three names in this order.
			gate.countDown();
			Thread.sleep(1000);
			assertEquals(Arrays.asList("version.txt", "sounds.zip", "textures.zip"), asked);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void noDownloadLinkFailsAndWithoutWifiTheUserIsAskedFirst() throws Exception {
		GameRun.writeGameXml("<settings/>");
		Activity activity = GameRun.start().get();
		// With no download_link, start-up must fail with this message, and dismissing it finishes
		// the activity.
		AlertDialog dialog = latestDialog();
		assertEquals("download link is absent", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		assertTrue(GameRun.idleUntil(activity::isFinishing));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as disconnected, so with check_wifi set the user is asked before
		// anything is fetched.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		LocalServer server = GameRun.serve(0, GameRun.SAMPLE_FILES);
		try {
			GameRun.writeGameXml("<settings download_link=\"http://127.0.0.1:" + server.getPort() + "\" check_wifi=\"true\"/>");
			activity = GameRun.start().get();
			// The positive button opens the Wi-Fi settings for a result; the server must not be
			// asked anything while that is open.
			latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
			assertTrue(server.requests.isEmpty());
			// Wi-Fi is reported as connected again before the settings result arrives, so the
			// download resumes and the engine starts.
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
			shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
			assertTrue(GameRun.idleUntil(() -> GameRun.logged("Engine", "engine started")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void expansionFilesWaitForTheLicenceWhichIsRefused() throws Exception {
		File dir = GameRun.writeGameXml("<settings/>");
		Activity activity = GameRun.start().get();
		final boolean[] failed = new boolean[1];
		// ResourcesManager is set up directly, with a callback that only records downloadFailed.
		// checkResources then reaches the licence check, whose refusal shows this dialog.
		// Dismissing the dialog must call downloadFailed.
		ResourcesManager.init("http://127.0.0.1:1", dir.getPath(), "version.txt", true, false, "", activity,
				new ResourcesManager.ResourceManagerCallback() {
					public void downloadSucessfull() {
					}

					public void downloadFailed() {
						failed[0] = true;
					}
				});
		ResourcesManager.checkResources();
		AlertDialog dialog = latestDialog();
		assertEquals("Can't check the license", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		assertTrue(GameRun.idleUntil(() -> failed[0]));
	}

	/** Starts the game and answers the paths that the server was asked for until the engine started. */
	private static java.util.List<String> startGame(LocalServer server) {
		// Requests and log are cleared, so the returned list and the engine-started wait cover
		// only this start.
		server.requests.clear();
		ShadowLog.clear();
		GameRun.start();
		assertTrue(GameRun.idleUntil(() -> GameRun.logged("Engine", "engine started")));
		// Keeps each request's text after its first space. For example, GET /version.txt gives
		// /version.txt.
		return Arrays.asList(server.requests.stream().map(r -> r.substring(r.indexOf(' ') + 1)).toArray(String[]::new));
	}

	private static AlertDialog latestDialog() {
		GameRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reset, so the next call waits for a dialog shown after this one instead of returning
		// this one again.
		ShadowAlertDialog.reset();
		return dialog;
	}

	private static void writeZip(File zip, String entry, String text) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(text.getBytes());
		}
	}

	/** The version list of the served folder, with the MD5 of its pack and archives. */
	private static void writeList(File www) throws Exception {
		// Same layout as the sample list: its first line, then the pack's MD5, then each archive's
		// name and MD5 on lines of their own.
		StringBuilder list = new StringBuilder("2\n" + md5(new File(www, "resources.pack")) + "\n");
		for (String zip : new String[] { "sounds.zip", "textures.zip" }) {
			list.append(zip).append('\n').append(md5(new File(www, zip))).append('\n');
		}
		Files.writeString(new File(www, "version.txt").toPath(), list);
	}

	private static String md5(File file) throws Exception {
		// Hex of the digest as an unsigned number. A digest whose leading byte is zero gives fewer
		// than 32 digits, because BigInteger drops leading zeros.
		return new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))).toString(16);
	}
}
