/*
 * Stand-in for the conference's servers: one small HTTP server on localhost that the app's feeds,
 * messaging API, rating, drinks, push registration, PIN resend and live stream can be pointed at.
 * It loads the data folder (stubs/server/data) at start; in text files there "${BASE_URL}" becomes
 * http://localhost:PORT. delegates.json (with PINs) is read but not served.
 *
 * Start: java -cp target/stubserver stubserver.ConferenceServer [port, default 8080] [data folder]
 *
 * API (JSON bodies and answers, UTF-8). Every call except login and resendcode needs the header
 *   Authorization: Bearer TOKEN
 * and gives 401 {"error":...} for a missing or unknown token. Malformed input gives 400 {"error":...}.
 *   POST /api/login                      {"pin":"123456"}
 *        200 {"token":"...","delegateId":1}     401 for an unknown PIN            (caller id 1)
 *   GET  /api/delegates
 *        200 [{"id":1,"name":..,"company":..|null,"country":..|null,"sortOrder":..}]  (caller id 2)
 *   POST /api/conversations              {"recipients":[2,3],"body":"first message","uniqueid":"1:..."}
 *        200 {"conversationId":1}       400 for no or unknown recipients or an empty body (caller id 3)
 *   GET  /api/conversations              the caller's conversations, latest message first
 *        200 [{"conversationId":1,"messageId":5,"body":"last message","unread":2,
 *              "timeSent":"2027-03-29T09:12:00Z","delegateIds":[1,2,3]}]              (caller id 4)
 *   POST /api/conversations/{id}/messages {"body":"text","uniqueid":"1:..."}
 *        200 {"messageId":6} (a repeated uniqueid is not stored twice)              (caller id 5)
 *   POST /api/conversations/{id}/read    {"messageId":6}  marks read up to that id for the caller
 *        200 {"conversationId":1,"readUpTo":6}                                       (caller id 6)
 *   GET  /api/conversations/{id}?after=MESSAGE_ID   (after defaults to 0: all messages)
 *        200 {"id":1,"delegates":[1,2],"messages":[{"id":6,"body":..,"delegateFromId":2,
 *              "read":false,"timeSent":"2027-03-29T09:12:00Z","uniqueid":"2:..."|null}]} (caller id 7)
 *   The three /api/conversations/{id} calls give 404 when the caller is not in that conversation.
 *   "read" and "unread" are per caller: own messages and those up to the caller's read mark are read.
 *   GET  /api/resendcode?email=EMAIL     200 for a delegate's email (the PIN is "sent"), 404 otherwise
 *
 * Recorded posts (JSON; 200 with the stored object when well formed, 400 otherwise; GET lists all):
 *   POST|GET /ratings        session {"sessionId":3,"sessionName":"...","rating":4}
 *                            or day {"rating":5,"comments":"..."}            (rating a number)
 *   POST|GET /drinks         {"name":"...","company":"...","email":"..."}   (name and email not empty)
 *   POST|GET /push/register  {"delegateId":1,"registrationId":"..."}
 *
 * Feeds and files, GET or HEAD, with Last-Modified; If-Modified-Since not older gives 304:
 *   /files/programme.xml  (items and speakers)
 *   /files/sponsors.xml   /files/sponsors-rss.xml   /files/partners.xml   /files/news.xml
 *   /files/social.json
 *   /files/drinks.png     /files/rate.html       /files/images/*.png
 * Live stream:
 *   GET /stream/live      endless audio/mpeg; with "Icy-MetaData: 1" the answer has "icy-metaint: 8192"
 *                         and a metadata block (StreamTitle='...';) follows every 8192 audio bytes
 *   GET /stream/live.m3u, /stream/live.pls   playlists pointing at /stream/live on this server
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConferenceServer {

	private static final int META_INT = 8192;
	private static final int BYTES_PER_SECOND = 16000; // 128 kbit/s
	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	private static final class DataFile {
		byte[] bytes;
		long lastModified;
		String contentType;
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, DataFile> files = new HashMap<>();
	private final List<String> streamTitles = new ArrayList<>();
	private ConferenceApi api;

	private ConferenceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	}

	public static ConferenceServer start(int port, File dataDir) throws IOException {
		ConferenceServer s = new ConferenceServer(port);
		try {
			s.load(dataDir);
		} catch (Exception e) {
			s.server.stop(0);
			s.executor.shutdownNow();
			throw new IOException("Cannot load " + dataDir + ": " + e, e);
		}
		s.server.createContext("/api/", s.api);
		s.server.createContext("/files/", s::handleFile);
		s.server.createContext("/stream/", s::handleStream);
		s.server.createContext("/ratings", s.recorder(ConferenceServer::validRating));
		s.server.createContext("/drinks", s.recorder(ConferenceServer::validDrinks));
		s.server.createContext("/push/register", s.recorder(ConferenceServer::validPush));
		s.server.setExecutor(s.executor);
		s.server.start();
		return s;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
		ConferenceServer s = start(port, data);
		System.out.println("Conference stand-in server on http://localhost:" + s.port() + "/ serving " + data);
	}

	// ---- data folder ----

	private void load(File dataDir) throws Exception {
		api = new ConferenceApi(new File(dataDir, "delegates.json"));
		String base = "http://localhost:" + port();
		Path root = dataDir.toPath();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(root)) {
			paths = walk.filter(Files::isRegularFile).toList();
		}
		for (Path p : paths) {
			String name = root.relativize(p).toString().replace(File.separatorChar, '/');
			if (name.equals("delegates.json")) continue;
			DataFile f = new DataFile();
			f.bytes = Files.readAllBytes(p);
			f.lastModified = Files.getLastModifiedTime(p).toMillis() / 1000 * 1000;
			f.contentType = contentType(name);
			if (name.endsWith(".xml") || name.endsWith(".json") || name.endsWith(".html")) {
				f.bytes = new String(f.bytes, StandardCharsets.UTF_8).replace("${BASE_URL}", base)
						.getBytes(StandardCharsets.UTF_8);
			}
			files.put(name, f);
		}
		// The live stream's titles: the programme's sessions.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new java.io.ByteArrayInputStream(files.get("programme.xml").bytes));
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeName().equals("item") && "session".equals(((Element) n).getAttribute("type"))) {
				streamTitles.add(((Element) n).getAttribute("title").replace("'", ""));
			}
		}
		if (streamTitles.isEmpty()) streamTitles.add("Live");
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) return "application/xml; charset=utf-8";
		if (name.endsWith(".json")) return "application/json; charset=utf-8";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		if (name.endsWith(".png")) return "image/png";
		return "application/octet-stream";
	}

	private void handleFile(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		if (!method.equals("GET") && !method.equals("HEAD")) {
			send(ex, 405, "text/plain", "Use GET".getBytes(StandardCharsets.UTF_8));
			return;
		}
		DataFile f = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
		if (f == null) {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(f.lastModified)));
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null) {
			try {
				long t = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
				if (f.lastModified <= t) {
					ex.sendResponseHeaders(304, -1);
					ex.close();
					return;
				}
			} catch (RuntimeException badDate) {
				// an unreadable date is ignored, as if it was not sent
			}
		}
		send(ex, 200, f.contentType, f.bytes);
	}

	// ---- stream and playlists ----

	private void handleStream(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		String url = "http://" + (host != null ? host : "localhost:" + port()) + "/stream/live";
		if (path.equals("/stream/live.m3u")) {
			send(ex, 200, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Conference live\n" + url + "\n")
					.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/stream/live.pls")) {
			send(ex, 200, "audio/x-scpls", ("[playlist]\nNumberOfEntries=1\nFile1=" + url
					+ "\nTitle1=Conference live\nLength1=-1\nVersion=2\n").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/stream/live")) {
			stream(ex);
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	private void stream(HttpExchange ex) {
		boolean meta = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("icy-name", "Conference live");
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		if (meta) ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
		// One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz, mono): header, then zeros.
		byte[] frame = new byte[417];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;
		frame[2] = (byte) 0x90;
		frame[3] = (byte) 0xC0;
		try (OutputStream out = ex.getResponseBody()) {
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, 0);
			long start = System.currentTimeMillis();
			long sent = 0;
			int framePos = 0;
			int untilMeta = META_INT;
			int blocks = 0;
			byte[] chunk = new byte[4000];
			while (true) {
				for (int i = 0; i < chunk.length; i++) {
					chunk[i] = frame[framePos];
					framePos = (framePos + 1) % frame.length;
				}
				int off = 0;
				while (off < chunk.length) {
					int n = meta ? Math.min(untilMeta, chunk.length - off) : chunk.length - off;
					out.write(chunk, off, n);
					off += n;
					untilMeta -= n;
					if (meta && untilMeta == 0) {
						// The title moves on to the next session every 10 blocks (about 5 s).
						out.write(metadataBlock(streamTitles.get(blocks++ / 10 % streamTitles.size())));
						untilMeta = META_INT;
					}
				}
				out.flush();
				sent += chunk.length;
				// Real-time pace after a first 2 s of audio sent at once.
				long ahead = sent * 1000 / BYTES_PER_SECOND - 2000 - (System.currentTimeMillis() - start);
				if (ahead > 0) Thread.sleep(ahead);
			}
		} catch (IOException | InterruptedException closed) {
			// the listener went away or the server stopped
		}
	}

	private static byte[] metadataBlock(String title) {
		byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
		int len16 = Math.min(255, (text.length + 15) / 16);
		byte[] block = new byte[1 + len16 * 16];
		block[0] = (byte) len16;
		System.arraycopy(text, 0, block, 1, Math.min(text.length, len16 * 16));
		return block;
	}

	// ---- recorded posts ----

	private HttpHandler recorder(Predicate<Map<String, Object>> valid) {
		List<Object> kept = new ArrayList<>();
		return ex -> {
			String method = ex.getRequestMethod();
			if (!ex.getRequestURI().getPath().equals(ex.getHttpContext().getPath())) {
				sendJson(ex, 404, ConferenceApi.error("No such path"));
				return;
			}
			if (method.equals("GET")) {
				synchronized (kept) {
					sendJson(ex, 200, kept);
				}
				return;
			}
			if (!method.equals("POST")) {
				sendJson(ex, 405, ConferenceApi.error("Use GET or POST"));
				return;
			}
			Map<String, Object> in = null;
			try {
				Object o = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				if (o instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> m = (Map<String, Object>) o;
					in = m;
				}
			} catch (IllegalArgumentException bad) {
				// stays null
			}
			if (in == null || !valid.test(in)) {
				sendJson(ex, 400, ConferenceApi.error("Malformed"));
				return;
			}
			synchronized (kept) {
				kept.add(in);
			}
			System.out.println(ex.getRequestURI().getPath() + " received " + Json.write(in));
			sendJson(ex, 200, in);
		};
	}

	private static boolean validRating(Map<String, Object> m) {
		return m.get("rating") instanceof Number
				&& (!m.containsKey("sessionId") || m.get("sessionId") instanceof Number)
				&& (!m.containsKey("sessionName") || m.get("sessionName") instanceof String)
				&& (!m.containsKey("comments") || m.get("comments") instanceof String);
	}

	private static boolean validDrinks(Map<String, Object> m) {
		return m.get("name") instanceof String && !((String) m.get("name")).trim().isEmpty()
				&& m.get("email") instanceof String && ((String) m.get("email")).contains("@")
				&& (!m.containsKey("company") || m.get("company") instanceof String);
	}

	private static boolean validPush(Map<String, Object> m) {
		return m.get("delegateId") instanceof Number
				&& m.get("registrationId") instanceof String && !((String) m.get("registrationId")).isEmpty();
	}

	// ---- responses ----

	static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}
}
