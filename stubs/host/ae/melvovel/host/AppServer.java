/*
 * Stand-in for the app's own server (stubs/, not in the app; the real server is not in this
 * repository). It listens on 127.0.0.1 only:
 *   HTTP (default port 8086): POST /api/appcrash, GET /api/pushplaysound, GET /api/appupdate,
 *   GET /files/<name>, and POST /admin/send with a body "<command> <text>" that pushes a command to
 *   every connected app;
 *   WebSocket (default port 8087) in the app's framing "<number>:<command>[ <args>][ <data>]", odd
 *   numbers for the app's requests and even ones for the server's.
 * Its data folder (default stubs/server-data) holds crash.log, pushplaysound/<id>.mp3,
 * appupdate.json and the files it serves. It prints every frame, both ways.
 * Start: AppServer [httpPort] [wsPort] [folder]
 */
package ae.melvovel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	private static final Pattern Frame = Pattern.compile("^(\\d+):(\\S+) ?(.*)$", Pattern.DOTALL);
	private static final Pattern Token = Pattern.compile("login_token=([^;\\s]*)");

	private final File folder;
	private final HttpServer http;
	private final Sockets sockets;
	private final Map<String, List<JSONObject>> messages = new HashMap<>();
	private int serverNumber = 0;
	/** Every frame and request, in order, as printed. */
	public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<String>());

	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
		int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8087;
		new AppServer(httpPort, wsPort, new File(args.length > 2 ? args[2] : "stubs/server-data")).start();
	}

	public AppServer(int httpPort, int wsPort, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (JSONException e) {
				reply(ex, 400, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		sockets = new Sockets(new InetSocketAddress("127.0.0.1", wsPort));
	}

	public void start() {
		http.start();
		sockets.start();
		print("listening: http://127.0.0.1:" + http.getAddress().getPort() + " ws://127.0.0.1:" + sockets.getPort());
	}

	public void stop() throws Exception {
		http.stop(0);
		sockets.stop();
	}

	private void print(String line) {
		log.add(line);
		System.out.println("[server] " + line);
	}

	private void handle(HttpExchange ex) throws IOException, JSONException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		print("http " + ex.getRequestMethod() + " " + ex.getRequestURI());
		if (path.equals("/api/appcrash")) {
			String crash = form(body).get("crash");
			try (FileWriter out = new FileWriter(new File(folder, "crash.log"), true)) {
				out.write(crash + "\n");
			}
			print("crash: " + crash);
			reply(ex, 200, "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/api/pushplaysound")) {
			file(ex, new File(new File(folder, "pushplaysound"), query.get("type") + ".mp3"));
		} else if (path.equals("/api/appupdate")) {
			File update = new File(folder, "appupdate.json");
			JSONObject value = update.exists() ? new JSONObject(Files.readString(update.toPath())) : new JSONObject();
			reply(ex, 200, new JSONObject().put("status", "success").put("value", value).toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/files/") && !path.contains("..")) {
			file(ex, new File(folder, path.substring(7)));
		} else if (path.equals("/admin/send")) {
			int clients = send(body.trim());
			reply(ex, 200, new JSONObject().put("status", "success").put("clients", clients).toString().getBytes(StandardCharsets.UTF_8));
		} else {
			reply(ex, 404, new byte[0]);
		}
	}

	private void file(HttpExchange ex, File file) throws IOException {
		reply(ex, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
	}

	private static void reply(HttpExchange ex, int status, byte[] data) throws IOException {
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return map;
	}

	/** Sends "<command> <text>" to every app under a new even number; message items are kept. */
	public synchronized int send(String line) throws JSONException {
		String command = line.split(" ", 2)[0];
		String text = line.length() > command.length() ? line.substring(command.length() + 1) : "";
		if (command.endsWith("Message")) {
			JSONArray items = new JSONArray(text);
			for (int i = 0; i < items.length(); i++) {
				messages.computeIfAbsent(command, k -> new ArrayList<>()).add(items.getJSONObject(i));
			}
		}
		serverNumber += 2;
		String frame = serverNumber + ":" + line;
		int clients = 0;
		for (WebSocket conn : sockets.connections()) {
			out(conn, frame);
			clients++;
		}
		return clients;
	}

	/** Drops every app's connection, as a network fault would. */
	public void dropAll() {
		for (WebSocket conn : sockets.connections()) {
			conn.closeConnection(1006, "dropped");
		}
	}

	private void out(WebSocket conn, String frame) {
		print("ws -> " + frame);
		conn.send(frame);
	}

	/** The answer to one of the app's requests. */
	private String answer(Map<String, String> state, String command, String rest) throws JSONException {
		switch (command) {
		case "Cmds":
			JSONArray lines = new JSONArray(rest), answers = new JSONArray();
			for (int i = 0; i < lines.length(); i++) {
				String[] parts = lines.getString(i).split(" ", 2);
				answers.put(answer(state, parts[0], parts.length > 1 ? parts[1] : ""));
			}
			return answers.toString();
		case "LoginIn":
			Matcher m = Token.matcher(rest);
			boolean in = m.find() && m.group(1).length() > 0;
			state.put("login", in ? "1" : "");
			return new JSONObject().put("status", in ? "success" : "").toString();
		case "ReadUserMessage":
		case "ReadChatMessage":
		case "ReadSystemMessage":
			String[] words = rest.trim().split("\\s+");
			long last = words[words.length - 1].matches("\\d+") ? Long.parseLong(words[words.length - 1]) : 0;
			JSONArray items = new JSONArray();
			synchronized (this) {
				for (JSONObject item : messages.getOrDefault(command.substring(4), new ArrayList<>())) {
					if (item.optLong("id") > last) {
						items.put(item);
					}
				}
			}
			return new JSONObject().put("status", "success").put("value", items).toString();
		case "SetUserAgent":
		case "SetCookies":
			state.put(command.substring(3), rest);
			return "";
		case "GetUserAgent":
		case "GetCookies":
			return state.getOrDefault(command.substring(3), "");
		case "LoginOut":
			state.put("login", "");
			return "";
		default:
			return rest;
		}
	}

	private class Sockets extends WebSocketServer {
		private final Map<WebSocket, Map<String, String>> states = new ConcurrentHashMap<>();

		Sockets(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			states.put(conn, new ConcurrentHashMap<>());
			print("ws open " + conn.getRemoteSocketAddress());
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			states.remove(conn);
			print("ws close " + code);
		}

		@Override
		public void onMessage(WebSocket conn, String text) {
			print("ws <- " + text);
			Matcher m = Frame.matcher(text);
			if (!m.find()) {
				return;
			}
			long number = Long.parseLong(m.group(1));
			String command = m.group(2);
			if (number % 2 == 0 || (number == 1 && (command.equals("AppRun") || command.equals("AppStop")))) {
				return;
			}
			try {
				out(conn, number + ":" + answer(states.get(conn), command, m.group(3)));
			} catch (JSONException e) {
				print("ws bad request " + e);
			}
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			print("ws error " + ex);
		}
	}
}
