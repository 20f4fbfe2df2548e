// Stand-in for the publisher's newsletter subscription screen: it shows the game's name and
// subscribes nobody.
package com.alawar.AlawarSubscriber;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class SubscriberActivity extends Activity {
	private static final String EXTRA_GAME_NAME = "game_name";

	public static void subscribe(Activity activity, String gameName) {
		activity.startActivity(new Intent(activity, SubscriberActivity.class).putExtra(EXTRA_GAME_NAME, gameName));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra(EXTRA_GAME_NAME));
		setContentView(text);
	}
}
