/*
 * Stand-in for the conference's servers: a minimal JSON reader and writer for the stub server
 * (the JDK has none). Objects become LinkedHashMap, arrays ArrayList, numbers Long (or Double
 * when they have a fraction or exponent), plus String, Boolean and null.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	/** Parses one JSON value; throws IllegalArgumentException on malformed text. */
	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i != p.s.length()) throw p.error();
		return v;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(v, sb);
		return sb.toString();
	}

	private static void write(Object v, StringBuilder sb) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof String) {
			sb.append('"');
			for (char c : ((String) v).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) sb.append(',');
				first = false;
				write(String.valueOf(e.getKey()), sb);
				sb.append(':');
				write(e.getValue(), sb);
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object o : (Collection<?>) v) {
				if (!first) sb.append(',');
				first = false;
				write(o, sb);
			}
			sb.append(']');
		} else {
			sb.append(v); // Number or Boolean
		}
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad JSON at " + i);
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
	}

	private Object value() {
		ws();
		if (i >= s.length()) throw error();
		char c = s.charAt(i);
		if (c == '{') return object();
		if (c == '[') return array();
		if (c == '"') return string();
		if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
		if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
		if (s.startsWith("null", i)) { i += 4; return null; }
		return number();
	}

	private Map<String, Object> object() {
		Map<String, Object> m = new LinkedHashMap<>();
		i++;
		ws();
		if (i < s.length() && s.charAt(i) == '}') { i++; return m; }
		while (true) {
			ws();
			if (i >= s.length() || s.charAt(i) != '"') throw error();
			String k = string();
			ws();
			if (i >= s.length() || s.charAt(i++) != ':') throw error();
			m.put(k, value());
			ws();
			if (i >= s.length()) throw error();
			char c = s.charAt(i++);
			if (c == '}') return m;
			if (c != ',') throw error();
		}
	}

	private List<Object> array() {
		List<Object> l = new ArrayList<>();
		i++;
		ws();
		if (i < s.length() && s.charAt(i) == ']') { i++; return l; }
		while (true) {
			l.add(value());
			ws();
			if (i >= s.length()) throw error();
			char c = s.charAt(i++);
			if (c == ']') return l;
			if (c != ',') throw error();
		}
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		i++;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			if (i >= s.length()) break;
			char e = s.charAt(i++);
			switch (e) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u':
					if (i + 4 > s.length()) throw error();
					try {
						sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					} catch (NumberFormatException nfe) {
						throw error();
					}
					i += 4;
					break;
				// An escape letter not listed above is kept as it stands, so \q gives q, where
				// standard JSON rejects it.
				default: sb.append(e); // " \ /
			}
		}
		throw error();
	}

	private Number number() {
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
		String n = s.substring(start, i);
		try {
			// Leading zeros are accepted here (007 gives 7), and a leading plus falls through to
			// Double.parseDouble (+5 gives 5.0), where standard JSON rejects both; an integer too
			// large for a long fails Long.parseLong and is reported as bad JSON.
			if (n.matches("-?\\d+")) return Long.parseLong(n);
			return Double.parseDouble(n);
		} catch (NumberFormatException nfe) {
			i = start;
			throw error();
		}
	}
}
