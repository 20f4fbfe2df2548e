/*
 * Robolectric tests of tweeting from the game through MainActivity's static calls
 * isAuthorizedInTwitter, sendTweet and sendTweetWithPhoto. followAuthorisationPage plays the
 * browser's part in signing in. Each test starts signed out, with settings "<settings />" and a
 * LocalServer on port 8080 whose folder is empty. Results are read from the server's request list
 * and from the "Engine" and "TwitterWrapper" log lines.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.telvinix.FarmFrenzy3.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tweets from the game through twitter4j to the local server's Twitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	private LocalServer server;
	/**
	 * The game's controller lets the tests read the intents it starts and deliver the sign-in
	 * redirect back with newIntent.
	 */
	private ActivityController<MainActivity> game;

	@Before
	public void startGame() throws Exception {
		// The tweet sign-in is kept in these preferences under "token"; clearing them with commit,
		// which writes at once, makes every test begin signed out.
		prefs().edit().clear().commit();
		GameRun.writeGameXml("<settings />");
		// The folder is a new empty one, so file requests get 404 and only the Twitter endpoints
		// answer.
		server = GameRun.serve(8080, Files.createTempDirectory("www").toFile());
		game = GameRun.start();
	}

	@After
	public void stopServer() {
		// Stopping the server after each test frees port 8080 for the next one.
		server.stop();
	}

	@Test
	public void signsInAndTweets() throws Exception {
		// Before sign-in the answer is false, yet "Hi" is still posted once sign-in completes, as
		// the next lines wait for.
		assertFalse(MainActivity.isAuthorizedInTwitter("Hi", 0));
		followAuthorisationPage();
		assertTrue(GameRun.idleUntil(() -> server.requests.contains("status Hi")));
		assertTrue(MainActivity.isAuthorizedInTwitter("Hi", 0));

		// Once signed in, sendTweet answers true, and the engine is told onTweet with the number
		// passed in, here 7.
		assertTrue(MainActivity.sendTweet("Level 3 done", 7));
		assertTrue(GameRun.idleUntil(() -> GameRun.logged("Engine", "onTweet(7)")));
		assertTrue(server.requests.contains("status Level 3 done"));

		File png = File.createTempFile("shot", ".png");
		// A 4×4 PNG is written; the server reports the media size, which must equal the file's
		// length, so the whole file has to be uploaded.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		assertTrue(MainActivity.sendTweetWithPhoto(png.getPath(), "My farm", 8));
		assertTrue(GameRun.idleUntil(() -> GameRun.logged("Engine", "onTweet(8)")));
		assertTrue(server.requests.contains("status My farm with media " + png.length() + " bytes"));
	}

	/** A tweet sent before sign-in is posted and confirmed after it; failed posts confirm nothing. */
	@Test
	public void tweetWaitsForSignInAndFailedPostsConfirmNothing() throws Exception {
		// Sending before sign-in answers false, but the tweet is held back: after sign-in it is
		// posted and onTweet(7) follows.
		assertFalse(MainActivity.sendTweet("Level 3 done", 7));
		followAuthorisationPage();
		assertTrue(GameRun.idleUntil(() -> GameRun.logged("Engine", "onTweet(7)")));

		// A photo path that does not exist is still accepted (true), but the failure is logged
		// under TwitterWrapper with that path, and nothing is posted (checked below).
		assertTrue(MainActivity.sendTweetWithPhoto("/no/such.png", "Lost", 5));
		assertTrue(GameRun.idleUntil(() -> GameRun.logged("TwitterWrapper", "/no/such.png")));
		// Replacing the stored token with one the server never issued makes the post fail with
		// 401.
		prefs().edit().putString("token", "1-unknown").commit();
		assertTrue(MainActivity.sendTweet("Refused", 6));
		assertTrue(GameRun.idleUntil(() -> GameRun.logged("TwitterWrapper", "401")));
		// Neither failed send may reach the engine as a confirmed tweet.
		assertFalse(GameRun.logged("Engine", "onTweet(5)") || GameRun.logged("Engine", "onTweet(6)"));
		assertFalse(server.requests.toString().contains("Lost"));
	}

	/** As the browser would: opens the page the game started, and its redirect back into the game. */
	private void followAuthorisationPage() throws Exception {
		// A one-element array lets the lambda keep the page intent it found.
		Intent[] page = new Intent[1];
		assertTrue(GameRun.idleUntil(() -> {
			Intent next = shadowOf(game.get()).getNextStartedActivity();
			// Other started activities are skipped; the last ACTION_VIEW intent seen is kept.
			page[0] = next != null && Intent.ACTION_VIEW.equals(next.getAction()) ? next : page[0];
			return page[0] != null;
		}));
		HttpURLConnection connection = (HttpURLConnection) new URL(page[0].getDataString()).openConnection();
		// Not following the redirect lets the test read the Location header and hand it to the
		// game itself, as a browser returning into the app would.
		connection.setInstanceFollowRedirects(false);
		// 302 means the authorisation page approved the request token and redirects to the game's
		// callback.
		assertEquals(302, connection.getResponseCode());
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))));
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE; the name must match the preferences the game keeps its Twitter
		// token in.
		return RuntimeEnvironment.getApplication().getSharedPreferences("twitter", 0);
	}
}
