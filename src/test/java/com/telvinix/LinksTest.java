/*
 * Checks that the game activity's static link helpers start the expected intents. A web URL and a
 * market id become VIEW intents, a shop id goes out as an extra on a shop action, and subscribe
 * leads to a screen whose first content view shows the name it was given.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alawar.AlawarSubscriber.SubscriberActivity;
import com.telvinix.FarmFrenzy3.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	@Test
	public void linksOpenTheirScreens() throws Exception {
		// Settings without download_link, so start-up does not try to fetch resources.
		GameRun.writeGameXml("<settings/>");
		Activity activity = GameRun.start().get();
		ShadowActivity shadow = shadowOf(activity);
		// Drains any activity started during start-up, so each later read returns the intent of
		// the helper just called.
		shadow.getNextStartedActivity();

		MainActivity.openURL("http://127.0.0.1:8080/news");
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:8080/news", intent.getDataString());

		MainActivity.openMarketPage("com.example.other");
		intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.example.other", intent.getDataString());

		MainActivity.openShop("9781234567897");
		intent = shadow.getNextStartedActivity();
		assertEquals("com.bn.sdk.shop.details", intent.getAction());
		assertEquals("9781234567897", intent.getStringExtra("product_details_ean"));

		MainActivity.subscribe("Garden");
		// subscribe's intent only appears after main-looper work runs, so the test waits for it
		// before taking it.
		GameRun.idleUntil(() -> shadow.peekNextStartedActivity() != null);
		intent = shadow.getNextStartedActivity();
		// Builds the subscriber screen from the started intent, to check that the name travels in
		// that intent.
		Activity screen = Robolectric.buildActivity(SubscriberActivity.class, intent).setup().get();
		ViewGroup content = screen.findViewById(android.R.id.content);
		assertEquals("Garden", ((TextView) content.getChildAt(0)).getText().toString());
	}
}
