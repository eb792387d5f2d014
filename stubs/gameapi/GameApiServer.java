/*
 * Stand-in for the game API server (UrlManager's addresses), which cannot be reached here. It is
 * not the real server: a small one on 127.0.0.1 for the tests and the example, answering from what
 * each call posts (GALBEVIAData's JSON) and keeping what it was sent.
 */
package gameapi;

import com.galbevia.game.lib.net.UrlManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameApiServer {
	public static final String JAR_NAME = "plugin.jar";
	public final byte[] plugin = "plugin bytes".getBytes(StandardCharsets.UTF_8);
	public final JSONArray announcements = new JSONArray().put("登录送100金币").put("周末双倍经验");
	public int versionCode = 2;
	public int jarVersion = 2;

	private final HttpServer server;
	private final String gameId;
	private final Map<String, List<JSONObject>> received = new HashMap<String, List<JSONObject>>();
	private final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private final Map<String, String> userIds = new HashMap<String, String>();
	private String notice;
	private int noticeCode;

	public GameApiServer(String gameId) throws IOException {
		this.gameId = gameId;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = null;
				String path = exchange.getRequestURI().getPath();
				try {
					if (path.equals("/jar/" + JAR_NAME)) {
						body = plugin;
					} else if (exchange.getRequestMethod().equals("POST")) {
						JSONObject answer = answer(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
						body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
					}
				} catch (JSONException e) {
					body = null;
				}
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				OutputStream os = exchange.getResponseBody();
				if (body != null) {
					os.write(body);
				}
				os.close();
			}
		});
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points every address in UrlManager at this server, keeping its path. */
	public void pointUrlManagerHere() throws IllegalAccessException {
		for (Field field : UrlManager.class.getFields()) {
			if (!Modifier.isFinal(field.getModifiers())) {
				field.set(null, ((String) field.get(null)).replaceFirst("^\\w+://[^/]+", baseUrl()));
			}
		}
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void setNotice(String notice) {
		this.notice = notice;
		noticeCode = 1;
	}

	public synchronized void withdrawNotice() {
		noticeCode = 2;
	}

	/** What was posted to the path, oldest first. */
	public synchronized List<JSONObject> received(String path) {
		List<JSONObject> list = received.get(path);
		return list == null ? new ArrayList<JSONObject>() : new ArrayList<JSONObject>(list);
	}

	private synchronized JSONObject answer(String path, JSONObject in) throws JSONException {
		if (!received.containsKey(path)) {
			received.put(path, new ArrayList<JSONObject>());
		}
		received.get(path).add(in);
		switch (path) {
		case "/Activate":
			if (noticeCode != 0) {
				return new JSONObject().put("result", 2).put("code", noticeCode).put("msg", notice);
			}
			if (gameId.equals(in.optString("gameid"))) {
				return new JSONObject().put("result", 1);
			}
			return new JSONObject().put("result", 0).put("msg", "游戏未开通");
		case "/Announcement":
			return new JSONObject().put("result", 1).put("data", announcements);
		case "/Login":
			String uid = in.optString("uid");
			if (in.optString("token").isEmpty()) {
				return new JSONObject().put("result", 0).put("msg", "token无效");
			}
			if (!userIds.containsKey(uid)) {
				userIds.put(uid, String.valueOf(100001 + userIds.size()));
			}
			return new JSONObject().put("result", 1).put("userid", userIds.get(uid)).put("uid", uid)
					.put("sessionid", UUID.randomUUID().toString()).put("ext", in.optString("ext"));
		case "/Version":
			if (in.has("orderid")) {
				JSONObject order = orders.get(in.optString("orderid"));
				if (order == null) {
					return new JSONObject().put("result", 0).put("msg", "订单不存在");
				}
				return new JSONObject().put("result", 1).put("orderid", order.get("orderid")).put("state", order.get("state"));
			}
			JSONObject data = new JSONObject().put("flag", in.optInt("version_code") < versionCode ? 1 : 0)
					.put("version_code", versionCode).put("url", baseUrl() + "/apk/game.apk");
			return new JSONObject().put("result", 1).put("data", data);
		case "/Pay":
			JSONObject order = new JSONObject(in.toString()).put("orderid", "GB" + (orders.size() + 1)).put("state", "unpaid");
			orders.put(order.getString("orderid"), order);
			return new JSONObject(order.toString()).put("result", 1);
		case "/GameInfo":
			return new JSONObject().put("result", 1);
		case "/HotUpdate":
			if (in.optInt("jarVersion") < jarVersion) {
				return new JSONObject().put("result", 1).put("url", baseUrl() + "/jar/" + JAR_NAME)
						.put("sdkVersion", in.optString("sdkVersion")).put("jarVersion", String.valueOf(jarVersion));
			}
			return new JSONObject().put("result", 0);
		default:
			return null;
		}
	}
}
