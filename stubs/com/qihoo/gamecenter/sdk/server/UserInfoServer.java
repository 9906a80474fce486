// Stand-in for the sign-in service's user-info endpoint, for tests and tries: a JDK HttpServer on a
// loopback port that answers {"id":...,"name":...} for a token it was given, and 401 for any other.
package com.qihoo.gamecenter.sdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoServer implements HttpHandler {
	private final ConcurrentHashMap<String, String> mUsers = new ConcurrentHashMap<String, String>();
	private final HttpServer mServer;

	public UserInfoServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public void addUser(String accessToken, String id, String name) throws JSONException {
		mUsers.put(accessToken, new JSONObject().put("id", id).put("name", name).toString());
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
		String user = mUsers.get(token);
		byte[] body = (user == null ? "{\"error\":\"invalid access_token\"}" : user).getBytes("UTF-8");
		exchange.sendResponseHeaders(user == null ? 401 : 200, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}
}
