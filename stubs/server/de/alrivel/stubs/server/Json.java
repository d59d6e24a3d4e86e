package de.alrivel.stubs.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement server (test code, JDK only): a small JSON reader and writer, because org.json is
 * Android's and not on the plain class path.
 *
 * <p>{@link #parse} gives {@link Obj} (a LinkedHashMap, key order kept), {@link Arr} (an
 * ArrayList), String, Long (integers), Double (other numbers), Boolean or null. {@link #write}
 * takes those, or any Map, Iterable, Object[], Number, Boolean, CharSequence or null.
 */
public final class Json {

	private Json() {
	}

	/** A JSON object with typed getters; getters never throw, they return the default. */
	public static final class Obj extends LinkedHashMap<String, Object> {
		private static final long serialVersionUID = 1L;

		/** put that returns this, for building. */
		public Obj with(String key, Object value) {
			put(key, value);
			return this;
		}

		public String str(String key) {
			return str(key, null);
		}

		public String str(String key, String def) {
			Object v = get(key);
			return v == null ? def : v.toString();
		}

		public int integer(String key) {
			return integer(key, 0);
		}

		public int integer(String key, int def) {
			Object v = get(key);
			if (v instanceof Number) return ((Number) v).intValue();
			if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
			try {
				return v == null ? def : Integer.parseInt(v.toString().trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		public double dbl(String key) {
			Object v = get(key);
			if (v instanceof Number) return ((Number) v).doubleValue();
			try {
				return v == null ? 0 : Double.parseDouble(v.toString().trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		public boolean bool(String key) {
			Object v = get(key);
			if (v instanceof Boolean) return (Boolean) v;
			if (v instanceof Number) return ((Number) v).intValue() != 0;
			return v != null && (v.equals("true") || v.equals("1"));
		}

		/** The object under key, or an empty one (not stored) when missing. */
		public Obj obj(String key) {
			Object v = get(key);
			return v instanceof Obj ? (Obj) v : new Obj();
		}

		/** The array under key, or an empty one (not stored) when missing. */
		public Arr arr(String key) {
			Object v = get(key);
			return v instanceof Arr ? (Arr) v : new Arr();
		}
	}

	/** A JSON array with typed views. */
	public static final class Arr extends ArrayList<Object> {
		private static final long serialVersionUID = 1L;

		public Arr with(Object value) {
			add(value);
			return this;
		}

		/** The elements that are objects, in order. */
		public List<Obj> objs() {
			List<Obj> list = new ArrayList<>();
			for (Object o : this) {
				if (o instanceof Obj) list.add((Obj) o);
			}
			return list;
		}

		/** The elements as strings (numbers included), in order. */
		public List<String> strs() {
			List<String> list = new ArrayList<>();
			for (Object o : this) {
				if (o != null) list.add(o instanceof Double && (Double) o % 1 == 0 ? String.valueOf(((Double) o).longValue()) : o.toString());
			}
			return list;
		}
	}

	/** Builds an object from key, value pairs: obj("id", 1, "name", "x"). */
	public static Obj obj(Object... keyValues) {
		Obj o = new Obj();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			o.put((String) keyValues[i], keyValues[i + 1]);
		}
		return o;
	}

	public static Arr arr(Object... values) {
		Arr a = new Arr();
		for (Object v : values) a.add(v);
		return a;
	}

	public static Arr arr(Collection<?> values) {
		Arr a = new Arr();
		a.addAll(values);
		return a;
	}

	/** A deep copy of parsed JSON (Obj and Arr are copied, leaves are immutable). */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T value) {
		if (value instanceof Map) {
			Obj o = new Obj();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) o.put(String.valueOf(e.getKey()), copy(e.getValue()));
			return (T) o;
		}
		if (value instanceof Collection) {
			Arr a = new Arr();
			for (Object v : (Collection<?>) value) a.add(copy(v));
			return (T) a;
		}
		return value;
	}

	// ---- reading -------------------------------------------------------------------------

	/** Parses one JSON value; throws IllegalArgumentException on bad input. */
	public static Object parse(String text) {
		Reader r = new Reader(text);
		Object v = r.value();
		r.skipSpace();
		if (r.pos < text.length()) throw r.error("trailing characters");
		return v;
	}

	/** Parses text that must hold an object. */
	public static Obj parseObj(String text) {
		Object v = parse(text);
		if (!(v instanceof Obj)) throw new IllegalArgumentException("not a JSON object");
		return (Obj) v;
	}

	private static final class Reader {
		final String s;
		int pos;

		Reader(String s) {
			this.s = s;
		}

		IllegalArgumentException error(String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + pos);
		}

		void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
		}

		char next() {
			skipSpace();
			if (pos >= s.length()) throw error("unexpected end");
			return s.charAt(pos);
		}

		void expect(String word) {
			if (!s.startsWith(word, pos)) throw error("expected " + word);
			pos += word.length();
		}

		Object value() {
			char c = next();
			switch (c) {
				case '{': return object();
				case '[': return array();
				case '"': return string();
				case 't': expect("true"); return Boolean.TRUE;
				case 'f': expect("false"); return Boolean.FALSE;
				case 'n': expect("null"); return null;
				default: return number();
			}
		}

		Obj object() {
			Obj o = new Obj();
			pos++;
			if (next() == '}') {
				pos++;
				return o;
			}
			while (true) {
				if (next() != '"') throw error("expected a key");
				String key = string();
				if (next() != ':') throw error("expected :");
				pos++;
				o.put(key, value());
				char c = next();
				pos++;
				if (c == '}') return o;
				if (c != ',') throw error("expected , or }");
			}
		}

		Arr array() {
			Arr a = new Arr();
			pos++;
			if (next() == ']') {
				pos++;
				return a;
			}
			while (true) {
				a.add(value());
				char c = next();
				pos++;
				if (c == ']') return a;
				if (c != ',') throw error("expected , or ]");
			}
		}

		String string() {
			StringBuilder b = new StringBuilder();
			pos++;
			while (true) {
				if (pos >= s.length()) throw error("unterminated string");
				char c = s.charAt(pos++);
				if (c == '"') return b.toString();
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(pos++);
				switch (e) {
					case 'n': b.append('\n'); break;
					case 't': b.append('\t'); break;
					case 'r': b.append('\r'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
					default: b.append(e);
				}
			}
		}

		Object number() {
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
			String n = s.substring(start, pos);
			if (n.isEmpty()) throw error("unexpected character");
			try {
				if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) return Long.parseLong(n);
			} catch (NumberFormatException ignored) {
				// too long for a long: falls through to double
			}
			try {
				return Double.parseDouble(n);
			} catch (NumberFormatException e) {
				throw error("bad number " + n);
			}
		}
	}

	// ---- writing -------------------------------------------------------------------------

	/** Writes a value as compact JSON (UTF-8 text; U+2028/2029 escaped for JavaScript). */
	public static String write(Object value) {
		StringBuilder b = new StringBuilder();
		write(b, value);
		return b.toString();
	}

	private static void write(StringBuilder b, Object v) {
		if (v == null) {
			b.append("null");
		} else if (v instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!first) b.append(',');
				first = false;
				quote(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
			}
			b.append('}');
		} else if (v instanceof Iterable || v instanceof Object[]) {
			Iterable<?> items = v instanceof Iterable ? (Iterable<?>) v : java.util.Arrays.asList((Object[]) v);
			b.append('[');
			boolean first = true;
			for (Object o : items) {
				if (!first) b.append(',');
				first = false;
				write(b, o);
			}
			b.append(']');
		} else if (v instanceof Double || v instanceof Float) {
			double d = ((Number) v).doubleValue();
			b.append(Double.isFinite(d) ? (d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d)) : "null");
		} else if (v instanceof Number || v instanceof Boolean) {
			b.append(v);
		} else {
			quote(b, v.toString());
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': b.append("\\\""); break;
				case '\\': b.append("\\\\"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
			}
		}
		b.append('"');
	}
}
