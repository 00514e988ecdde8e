/*
 * Stand-in for the conference's servers: the delegate messaging API under /api/ (login, delegates,
 * conversations, messages, read marks) and the PIN resend request. State is kept in memory, so
 * what one delegate sends shows up for the others. Paths and shapes are documented at the top of
 * ConferenceServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConferenceApi implements HttpHandler {

	private static final class Message {
		int id;
		int from;
		String body;
		String timeSent;
		String uniqueid;
	}

	private static final class Conversation {
		int id;
		List<Integer> delegates = new ArrayList<>();
		List<Message> messages = new ArrayList<>();
		/** Highest message id each delegate has marked read. */
		Map<Integer, Integer> readUpTo = new HashMap<>();
	}

	/** Delegates as loaded from delegates.json: id, name, company, country, sortOrder, pin, email. */
	private final Map<Integer, Map<String, Object>> delegates = new LinkedHashMap<>();
	private final Map<String, Integer> tokens = new HashMap<>();
	private final Map<Integer, Conversation> conversations = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int nextConversationId = 1;
	private int nextMessageId = 1;

	@SuppressWarnings("unchecked")
	ConferenceApi(File delegatesFile) throws IOException {
		for (Object o : (List<Object>) Json.parse(Files.readString(delegatesFile.toPath()))) {
			Map<String, Object> d = (Map<String, Object>) o;
			delegates.put(((Number) d.get("id")).intValue(), d);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status;
		Object out;
		try {
			synchronized (this) {
				Object[] r = route(ex);
				status = (Integer) r[0];
				out = r[1];
			}
		} catch (IllegalArgumentException | ClassCastException | NullPointerException bad) {
			status = 400;
			out = error("Malformed request");
		}
		ConferenceServer.sendJson(ex, status, out);
	}

	private Object[] route(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String[] p = ex.getRequestURI().getPath().split("/"); // "", "api", ...
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());

		if (p.length == 3 && p[2].equals("login")) {
			if (!method.equals("POST")) return r(405, error("Use POST"));
			Object pin = body(ex).get("pin");
			for (Map<String, Object> d : delegates.values()) {
				if (String.valueOf(d.get("pin")).equals(String.valueOf(pin))) {
					int id = ((Number) d.get("id")).intValue();
					String token = newToken();
					tokens.put(token, id);
					return r(200, map("token", token, "delegateId", id));
				}
			}
			return r(401, error("Unknown PIN"));
		}
		if (p.length == 3 && p[2].equals("resendcode")) {
			if (!method.equals("GET")) return r(405, error("Use GET"));
			String email = query.get("email");
			for (Map<String, Object> d : delegates.values()) {
				if (email != null && email.equalsIgnoreCase(String.valueOf(d.get("email")))) {
					System.out.println("PIN of delegate " + d.get("id") + " sent to " + email);
					return r(200, map("email", email, "sent", true));
				}
			}
			return r(404, error("Unknown email"));
		}

		Integer self = caller(ex);
		if (self == null) return r(401, error("Missing or unknown token"));

		if (p.length == 3 && p[2].equals("delegates")) {
			if (!method.equals("GET")) return r(405, error("Use GET"));
			List<Object> list = new ArrayList<>();
			for (Map<String, Object> d : delegates.values()) {
				list.add(map("id", d.get("id"), "name", d.get("name"), "company", d.get("company"),
						"country", d.get("country"), "sortOrder", d.get("sortOrder")));
			}
			return r(200, list);
		}
		if (p.length < 3 || !p[2].equals("conversations")) return r(404, error("No such path"));

		if (p.length == 3 && method.equals("GET")) {
			List<Conversation> mine = new ArrayList<>();
			for (Conversation c : conversations.values()) {
				if (c.delegates.contains(self)) mine.add(c);
			}
			mine.sort((a, b) -> last(b).id - last(a).id); // latest message first
			List<Object> list = new ArrayList<>();
			for (Conversation c : mine) {
				Message last = last(c);
				int unread = 0;
				for (Message m : c.messages) {
					if (!isRead(c, m, self)) unread++;
				}
				list.add(map("conversationId", c.id, "messageId", last.id, "body", last.body,
						"unread", unread, "timeSent", last.timeSent, "delegateIds", c.delegates));
			}
			return r(200, list);
		}
		if (p.length == 3 && method.equals("POST")) {
			Map<String, Object> in = body(ex);
			Set<Integer> members = new LinkedHashSet<>();
			members.add(self);
			for (Object o : (List<?>) in.get("recipients")) {
				int id = ((Number) o).intValue();
				if (!delegates.containsKey(id)) return r(400, error("Unknown delegate " + id));
				members.add(id);
			}
			if (members.size() < 2) return r(400, error("No recipients"));
			String text = text(in);
			Conversation c = new Conversation();
			c.id = nextConversationId++;
			c.delegates.addAll(members);
			conversations.put(c.id, c);
			addMessage(c, self, text, (String) in.get("uniqueid"));
			return r(200, map("conversationId", c.id));
		}
		if (p.length < 4 || p.length > 5) return r(404, error("No such path"));

		Conversation c = conversations.get(Integer.parseInt(p[3]));
		if (c == null || !c.delegates.contains(self)) return r(404, error("No such conversation"));

		if (p.length == 4) {
			if (!method.equals("GET")) return r(405, error("Use GET"));
			int after = query.containsKey("after") ? Integer.parseInt(query.get("after")) : 0;
			List<Object> msgs = new ArrayList<>();
			for (Message m : c.messages) {
				if (m.id > after) {
					msgs.add(map("id", m.id, "body", m.body, "delegateFromId", m.from,
							"read", isRead(c, m, self), "timeSent", m.timeSent, "uniqueid", m.uniqueid));
				}
			}
			return r(200, map("id", c.id, "delegates", c.delegates, "messages", msgs));
		}
		if (!method.equals("POST")) return r(405, error("Use POST"));
		Map<String, Object> in = body(ex);
		if (p[4].equals("messages")) {
			String uniqueid = (String) in.get("uniqueid");
			for (Message m : c.messages) {
				// A repeated post with the same uniqueid is not stored twice.
				if (uniqueid != null && uniqueid.equals(m.uniqueid)) return r(200, map("messageId", m.id));
			}
			return r(200, map("messageId", addMessage(c, self, text(in), uniqueid).id));
		}
		if (p[4].equals("read")) {
			int upTo = ((Number) in.get("messageId")).intValue();
			c.readUpTo.merge(self, upTo, Math::max);
			return r(200, map("conversationId", c.id, "readUpTo", c.readUpTo.get(self)));
		}
		return r(404, error("No such path"));
	}

	private Message addMessage(Conversation c, int from, String text, String uniqueid) {
		Message m = new Message();
		m.id = nextMessageId++;
		m.from = from;
		m.body = text;
		m.uniqueid = uniqueid;
		m.timeSent = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		c.messages.add(m);
		return m;
	}

	private static Message last(Conversation c) {
		return c.messages.get(c.messages.size() - 1);
	}

	private static boolean isRead(Conversation c, Message m, int self) {
		return m.from == self || m.id <= c.readUpTo.getOrDefault(self, 0);
	}

	private Integer caller(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ")) return null;
		return tokens.get(auth.substring(7).trim());
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static String text(Map<String, Object> in) {
		String text = (String) in.get("body");
		if (text == null || text.trim().isEmpty()) throw new IllegalArgumentException("Empty body");
		return text;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		return (Map<String, Object>) Json.parse(text);
	}

	/** Query parameters; a '+' stays a plus, since the app appends emails unencoded. */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(k, URLDecoder.decode(v.replace("+", "%2B"), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static Object[] r(int status, Object body) {
		return new Object[] { status, body };
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
		return m;
	}

	static Map<String, Object> error(String message) {
		return map("error", message);
	}
}
