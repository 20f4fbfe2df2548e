// Stand-in for the Twitter service's endpoints: a plain version of the OAuth 1.0a sign-in (request
// token, authorisation page that approves at once, access token) and the status updates with and
// without media that twitter4j calls. Signatures are not checked. Each status received is added to
// the server's request list ("status TEXT", plus " with media N bytes").
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class TwitterService {
	/** The one account this stand-in signs in. */
	private static final long USER_ID = 1;
	private static final String SCREEN_NAME = "player";
	private static final Pattern QUOTED = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final List<String> mRequests;
	/** Request token → the callback it came with, then → the verifier the authorisation gave. */
	private final Map<String, String> mCallbacks = new ConcurrentHashMap<>();
	private final Map<String, String> mVerifiers = new ConcurrentHashMap<>();
	private final Set<String> mAccessTokens = ConcurrentHashMap.newKeySet();
	private final AtomicLong mLastStatusId = new AtomicLong();

	private TwitterService(List<String> requests) {
		mRequests = requests;
	}

	static void register(HttpServer server, List<String> requests) {
		TwitterService service = new TwitterService(requests);
		server.createContext("/oauth/request_token", service::requestToken);
		server.createContext("/oauth/authorize", service::authorize);
		server.createContext("/oauth/authenticate", service::authorize);
		server.createContext("/oauth/access_token", service::accessToken);
		server.createContext("/1.1/statuses/update.json", service::update);
		server.createContext("/1.1/statuses/update_with_media.json", service::update);
	}

	private void requestToken(HttpExchange exchange) throws IOException {
		String callback = params(exchange, body(exchange)).get("oauth_callback");
		if (callback == null) {
			answer(exchange, 400, "oauth_callback missing");
			return;
		}
		String token = newToken();
		mCallbacks.put(token, callback);
		answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + newToken()
				+ "&oauth_callback_confirmed=true");
	}

	/** The user approves at once: back to the callback with a verifier. */
	private void authorize(HttpExchange exchange) throws IOException {
		String token = params(exchange, null).get("oauth_token");
		String callback = token == null ? null : mCallbacks.remove(token);
		if (callback == null) {
			answer(exchange, 401, "unknown request token");
			return;
		}
		String verifier = newToken();
		mVerifiers.put(token, verifier);
		exchange.getResponseHeaders().add("Location", callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange, body(exchange));
		String verifier = mVerifiers.remove(String.valueOf(params.get("oauth_token")));
		if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
			answer(exchange, 401, "bad request token or verifier");
			return;
		}
		String token = USER_ID + "-" + newToken();
		mAccessTokens.add(token);
		answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + newToken()
				+ "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
	}

	/** statuses/update (form body) and update_with_media (multipart: status, media[]). */
	private void update(HttpExchange exchange) throws IOException {
		// Any status is accepted, even a repeat of the previous one; Twitter refuses duplicate
		// statuses with error 187.
		String body = body(exchange);
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		boolean multipart = type.startsWith("multipart/form-data");
		Map<String, String> params = params(exchange, multipart ? null : body);
		if (!mAccessTokens.contains(params.get("oauth_token"))) {
			answer(exchange, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return;
		}
		String media = null;
		if (multipart) {
			for (String part : body.split("--" + Pattern.quote(type.replaceFirst(".*boundary=", "")))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = QUOTED.matcher(head < 0 ? "" : part.substring(0, head));
				if (name.find() && name.group(1).equals("name")) {
					String content = part.substring(head + 4, part.length() - 2);
					if (name.group(2).startsWith("media")) {
						media = content;
					} else {
						params.put(name.group(2), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
					}
				}
			}
		}
		String text = params.get("status");
		mRequests.add("status " + text + (media == null ? "" : " with media " + media.length() + " bytes"));
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long id = mLastStatusId.incrementAndGet();
		// Twitter's status object has many more fields than these, such as entities, retweet_count
		// and favorite_count.
		answer(exchange, 200, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":" + JSONObject.quote(text)
				+ ",\"created_at\":\"" + format.format(new Date()) + "\",\"user\":{\"id\":" + USER_ID
				+ ",\"id_str\":\"" + USER_ID + "\",\"name\":\"" + SCREEN_NAME + "\",\"screen_name\":\"" + SCREEN_NAME + "\"}}");
	}

	/** The OAuth header's parameters, the query's and those of a form body (may be null). */
	private static Map<String, String> params(HttpExchange exchange, String formBody) {
		Map<String, String> params = new HashMap<>();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		for (Matcher m = QUOTED.matcher(auth == null ? "" : auth); m.find(); ) {
			params.put(m.group(1), decode(m.group(2)));
		}
		for (String form : new String[] {exchange.getRequestURI().getRawQuery(), formBody}) {
			for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	/** The body with each byte as one char. */
	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
