// SKELETON: to be written for real (issue 7). Stand-in for the Twitter service's endpoints.
package localserver;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

class TwitterService {
	static void register(HttpServer server, List<String> requests) {
	}
}
