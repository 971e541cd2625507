/*
 * Part of the stand-in for the IM's XMPP server (see XmppServer): reads a client's XML stream,
 * its opening tag and then one whole top-level element (stanza) at a time, into a small tree.
 * It reads what an XMPP client writes: no DTD, no comments inside stanzas.
 */
package standin.xmpp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class XmlStream {

	/** An element: its name as written (with its prefix), attributes, child elements and text. */
	static class Node {
		final String name;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final List<Node> children = new ArrayList<Node>();
		final StringBuilder text = new StringBuilder();
		/** The opening tag of a stream, whose element stays open. */
		boolean streamOpen;

		Node(String name) {
			this.name = name;
		}

		String attr(String name) {
			return attrs.get(name);
		}

		Node child(String name) {
			for (Node c : children) {
				if (c.name.equals(name)) {
					return c;
				}
			}
			return null;
		}
	}

	private final Reader in;
	private int pushed = -1;

	XmlStream(InputStream in) {
		this.in = new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	/** The next stream opening tag or whole stanza; null when the stream ends or closes. */
	Node next() throws IOException {
		while (true) {
			int c = read();
			if (c < 0) {
				return null;
			}
			if (c != '<') {
				continue; // white space between stanzas
			}
			c = read();
			if (c == '?' || c == '!') {
				skipPast('>');
			} else if (c == '/') {
				skipPast('>');
				return null; // </stream:stream>
			} else {
				unread(c);
				return element();
			}
		}
	}

	/** Reads an element from just after its '<'. */
	private Node element() throws IOException {
		Node node = new Node(name());
		while (true) {
			int c = skipSpace();
			if (c == '/') {
				skipPast('>');
				return node;
			}
			if (c == '>') {
				break;
			}
			unread(c);
			String attr = name();
			// Whatever single character follows the attribute name and any white space is taken as
			// '=' without checking it, unlike an XML parser, which requires '='.
			skipSpace(); // '='
			int quote = skipSpace();
			node.attrs.put(attr, until(quote));
		}
		if (node.name.equals("stream:stream")) {
			node.streamOpen = true;
			return node;
		}
		while (true) {
			int c = read();
			if (c < 0) {
				throw new IOException("stream ended inside <" + node.name + ">");
			}
			if (c != '<') {
				unread(c);
				node.text.append(until('<'));
				unread('<');
				continue;
			}
			c = read();
			if (c == '/') {
				skipPast('>');
				return node;
			}
			if (c == '!') {
				node.text.append(cdata());
			} else {
				unread(c);
				node.children.add(element());
			}
		}
	}

	private String cdata() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 7; i++) {
			read(); // [CDATA[
		}
		while (!(sb.length() >= 2 && sb.charAt(sb.length() - 2) == ']' && sb.charAt(sb.length() - 1) == ']'
				&& peek() == '>')) {
			sb.append((char) read());
		}
		read();
		return sb.substring(0, sb.length() - 2);
	}

	private String name() throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = read()) >= 0 && !Character.isWhitespace(c) && c != '/' && c != '>' && c != '=') {
			sb.append((char) c);
		}
		unread(c);
		return sb.toString();
	}

	/** The text up to the end character (which is consumed), with its entities decoded. */
	private String until(int end) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = read()) != end) {
			if (c < 0) {
				throw new IOException("stream ended in text");
			}
			if (c == '&') {
				StringBuilder entity = new StringBuilder();
				while ((c = read()) != ';' && c >= 0) {
					entity.append((char) c);
				}
				String e = entity.toString();
				if (e.startsWith("#x")) {
					sb.appendCodePoint(Integer.parseInt(e.substring(2), 16));
				} else if (e.startsWith("#")) {
					sb.appendCodePoint(Integer.parseInt(e.substring(1)));
				} else {
					// Only lt, gt, quot and apos are decoded by name; every other named entity
					// becomes '&'. That is right for amp, but an unknown name such as "&foo;" also
					// gives '&' here, whereas an XML parser rejects an undeclared entity as not
					// well-formed.
					sb.append(e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("quot") ? '"' : e.equals("apos") ? '\'' : '&');
				}
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
	}

	private int skipSpace() throws IOException {
		int c;
		while ((c = read()) >= 0 && Character.isWhitespace(c)) {
		}
		return c;
	}

	private void skipPast(int end) throws IOException {
		int c;
		while ((c = read()) != end && c >= 0) {
		}
	}

	private int read() throws IOException {
		if (pushed >= 0) {
			int c = pushed;
			pushed = -1;
			return c;
		}
		return in.read();
	}

	private int peek() throws IOException {
		int c = read();
		unread(c);
		return c;
	}

	private void unread(int c) {
		pushed = c;
	}
}
