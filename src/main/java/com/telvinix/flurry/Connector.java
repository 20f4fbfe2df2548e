/*
 * Fetches the rewards list with one blocking HTTP GET and turns the JSON answer into FlurryReward
 * objects. Because it waits on the network, it must be called off Android's main thread.
 */
package com.telvinix.flurry;

import android.content.Context;

import com.telvinix.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Asks the rewards service which offered apps the user has installed. The service's URL is the
 * string resource flurry_rewards_url; the request is a GET with the query parameters
 * apiAccessCode, apiKey and udid (URL-encoded, a null value sent empty). The answer is a JSON
 * array of objects, each with the install time in milliseconds since the epoch:
 * <pre>[{"install_time": 1700000000000}, {"install_time": 1700000500000}]</pre>
 * Other members of the objects are ignored.
 */
public class Connector {
	/**
	 * Milliseconds, applied separately to connecting and to each read, so a stalled answer fails
	 * after 10 seconds without data.
	 */
	private static final int TIMEOUT = 10000;

	private final Context mContext;

	public Connector(Context context) {
		mContext = context;
	}

	/**
	 * The rewards list. Throws IOException when the service can't be reached or answers other
	 * than 200, JSONException when the answer is not such a list.
	 */
	public List<FlurryReward> getRewards(String apiAccessCode, String apiKey, String udid) throws IOException, JSONException {
		URL url = new URL(Utils.getStringResource(mContext, "flurry_rewards_url") + "?apiAccessCode=" + encode(apiAccessCode)
				+ "&apiKey=" + encode(apiKey) + "&udid=" + encode(udid));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		String body;
		try {
			// Sends the request; a failure to connect or a timeout surfaces here as an
			// IOException.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Rewards service answered " + status);
			}
			InputStream in = connection.getInputStream();
			try {
				// The whole body is read and the connection closed before parsing, so a JSON error
				// never leaves the connection open.
				body = new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		JSONArray list = new JSONArray(body);
		List<FlurryReward> rewards = new ArrayList<FlurryReward>();
		for (int i = 0; i < list.length(); i++) {
			// getLong throws JSONException when an entry lacks install_time, which fails the whole
			// list.
			rewards.add(new FlurryReward(list.getJSONObject(i).getLong("install_time")));
		}
		return rewards;
	}

	private static String encode(String value) throws IOException {
		// For example, "a b&c" becomes "a+b%26c".
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
