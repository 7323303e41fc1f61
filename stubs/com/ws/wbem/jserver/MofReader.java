// Stand-in for the WBEM server core that hosts the adapter: its MOF compiler, for a small subset.
package com.ws.wbem.jserver;

import java.io.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cim.*;
import javax.wbem.WBEMException;

/**
 * Reads #pragma namespace, classes (qualifiers skipped but Key, In, Out) and instances into a
 * server. Tokens are words, strings (kept with their opening quote) and single characters.
 */
class MofReader {

	private static final Pattern TOKEN = Pattern.compile("//.*|\"((?:\\\\.|[^\"\\\\])*)\"|[\\w.+-]+|\n|\\S");
	private final WBEMServer server;
	private final List<String> tokens = new ArrayList<>();
	private final List<Integer> lines = new ArrayList<>();
	private int pos;
	private String namespace = "root/cimv2";

	/** Splits the MOF text into tokens. */
	MofReader(WBEMServer server, Reader in) throws IOException {
		this.server = server;
		StringWriter w = new StringWriter();
		in.transferTo(w);
		Matcher m = TOKEN.matcher(w.toString());
		for (int line = 1; m.find();) {
			String t = m.group();
			if (t.equals("\n")) {
				line++;
			} else if (!t.startsWith("//")) {
				tokens.add(m.group(1) != null ? "\"" + m.group(1).replaceAll("\\\\(.)", "$1") : t);
				lines.add(line);
			}
		}
	}

	/** Reads all statements into the server. */
	void read() {
		while (pos < tokens.size()) {
			int at = pos;
			String t = next();
			if (t.equals("#")) {
				expect("pragma");
				expect("namespace");
				expect("(");
				namespace = next().substring(1);
				expect(")");
			} else if (t.equals("[")) {
				qualifiers();
			} else if (t.equalsIgnoreCase("class")) {
				readClass(at);
			} else if (t.equalsIgnoreCase("instance")) {
				readInstance(at);
			} else {
				throw error(at, "unexpected " + t);
			}
		}
	}

	/** Reads a class and adds it with its superclass's properties and methods. */
	private void readClass(int at) {
		String name = name(), sup = null;
		List<CIMProperty<?>> props = new ArrayList<>();
		List<CIMMethod<?>> methods = new ArrayList<>();
		if (peek().equals(":")) {
			next();
			sup = name();
			try {
				CIMClass s = server.getClass(new CIMObjectPath(null, null, null, namespace, sup, null), false, false, null);
				props.addAll(Arrays.asList(s.getProperties()));
				methods.addAll(Arrays.asList(s.getMethods()));
			} catch (WBEMException e) {
				throw error(at, "unknown superclass " + sup);
			}
		}
		expect("{");
		while (!peek().equals("}")) {
			Set<String> q = new HashSet<>();
			CIMDataType type = declaration(q);
			String n = name();
			if (peek().equals("(")) {
				next();
				List<CIMParameter<?>> params = new ArrayList<>();
				while (!peek().equals(")")) {
					if (!params.isEmpty()) {
						expect(",");
					}
					Set<String> pq = new HashSet<>();
					CIMDataType pt = declaration(pq);
					params.add(new CIMParameter<>(name(), array(pt), pq.contains("out")));
				}
				next();
				put(methods, new CIMMethod<>(n, type, params.toArray(new CIMParameter<?>[0])));
			} else {
				put(props, new CIMProperty<>(n, array(type), null, q.contains("key")));
			}
			expect(";");
		}
		next();
		expect(";");
		server.addClass(namespace, new CIMClass(name, sup, props.toArray(new CIMProperty<?>[0]),
				methods.toArray(new CIMMethod<?>[0])));
	}

	/** Reads an instance and creates it on the server, which types its text values. */
	private void readInstance(int at) {
		expect("of");
		String name = name();
		List<CIMProperty<?>> props = new ArrayList<>();
		expect("{");
		while (!peek().equals("}")) {
			String n = name();
			expect("=");
			props.add(new CIMProperty<>(n, null, value(), false));
			expect(";");
		}
		next();
		expect(";");
		try {
			server.createInstance(new CIMInstance(new CIMObjectPath(null, null, null, namespace, name, null),
					props.toArray(new CIMProperty<?>[0])), null);
		} catch (WBEMException | RuntimeException e) {
			throw error(at, "instance of " + name + ": " + e.getMessage());
		}
	}

	/** @return a literal's text, or a String[] for {v1, v2} */
	private Object value() {
		if (!peek().equals("{")) {
			return literal();
		}
		next();
		List<String> l = new ArrayList<>();
		while (!peek().equals("}")) {
			if (!l.isEmpty()) {
				expect(",");
			}
			l.add(literal());
		}
		next();
		return l.toArray(new String[0]);
	}

	/** @return the text of a string, number or boolean literal */
	private String literal() {
		String t = next();
		if (t.startsWith("\"")) {
			return t.substring(1);
		} else if (t.matches("[\\w.+-]+")) {
			return t;
		}
		throw error(pos - 1, "unexpected " + t);
	}

	/** Reads [qualifiers] type [REF], adding the qualifier names to q; @return the type */
	private CIMDataType declaration(Set<String> q) {
		if (peek().equals("[")) {
			next();
			q.addAll(qualifiers());
		}
		String t = name();
		if (peek().equalsIgnoreCase("ref")) {
			next();
			return new CIMDataType(t);
		}
		CIMDataType type = CIMDataType.getDataType(t, false);
		if (type == null) {
			throw error(pos - 1, "unknown type " + t);
		}
		return type;
	}

	/** @return type as an array type when [] follows */
	private CIMDataType array(CIMDataType type) {
		if (!peek().equals("[")) {
			return type;
		}
		next();
		expect("]");
		return new CIMDataType(type.getType(), true);
	}

	/** Skips qualifiers to the closing ]; @return their names, lower case */
	private Set<String> qualifiers() {
		Set<String> q = new HashSet<>();
		for (int depth = 1; depth > 0;) {
			String t = next();
			depth += "([{".contains(t) ? 1 : ")]}".contains(t) ? -1 : 0;
			if (depth == 1 && Character.isLetter(t.charAt(0))) {
				q.add(t.toLowerCase());
			}
		}
		return q;
	}

	/** Adds e to l, replacing the element of its name. */
	private static <T extends CIMElement> void put(List<T> l, T e) {
		l.replaceAll(x -> x.getName().equalsIgnoreCase(e.getName()) ? e : x);
		if (!l.contains(e)) {
			l.add(e);
		}
	}

	private String name() {
		String t = next();
		if (!t.matches("[A-Za-z_]\\w*")) {
			throw error(pos - 1, "name expected, not " + t);
		}
		return t;
	}

	private void expect(String s) {
		if (!next().equalsIgnoreCase(s)) {
			throw error(pos - 1, s + " expected");
		}
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw error(pos, "unexpected end");
		}
		return tokens.get(pos++);
	}

	/** @return a parse error naming the line of token at */
	private IllegalArgumentException error(int at, String message) {
		return new IllegalArgumentException("MOF line " + lines.get(Math.min(at, lines.size() - 1)) + ": " + message);
	}
}
