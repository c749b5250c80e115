package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Splitting, query parsing and percent-encoding of URL and event text.
 */
public final class StringUtil {
	private StringUtil() {
	}

	/**
	 * Appends the non-empty pieces of text between separators; a null text adds nothing.
	 */
	public static void split(String text, String sep, Vector out) {
		if (text == null) {
			return;
		}
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf(sep, start);
			if (end < 0) {
				end = text.length();
			}
			if (end > start) {
				out.addElement(text.substring(start, end));
			}
			start = end + sep.length();
		}
	}

	/**
	 * Returns the element after the first one equal to name, or null.
	 */
	public static String findValue(String name, Vector parts) {
		int i = parts.indexOf(name);
		if (i < 0 || i + 1 >= parts.size()) {
			return null;
		}
		return (String) parts.elementAt(i + 1);
	}

	/**
	 * Puts the percent-decoded name/value pairs after '?' into out.
	 */
	public static void parseQuery(String url, Hashtable out) {
		int q = url.indexOf('?');
		if (q < 0) {
			return;
		}
		Vector pairs = new Vector();
		split(url.substring(q + 1), "&", pairs);
		for (int i = 0; i < pairs.size(); i++) {
			String pair = (String) pairs.elementAt(i);
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			out.put(decodeValue(name), decodeValue(value));
		}
	}

	/**
	 * Percent-encodes the UTF-8 bytes of all but A-Z a-z 0-9 - _ . so the text is one path segment.
	 */
	public static String encode(String s) {
		if (s == null) {
			return null;
		}
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = s.getBytes();
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			int c = bytes[i] & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '_' || c == '.') {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
						.append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	public static String decodeValue(String s) {
		if (s == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
				i += 2;
			} else if (c < 0x80) {
				out.write(c);
			} else {
				try {
					byte[] b = String.valueOf(c).getBytes("UTF-8");
					out.write(b, 0, b.length);
				} catch (Exception e) {
				}
			}
		}
		try {
			return new String(out.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return new String(out.toByteArray());
		}
	}

	public static String decodeBody(String s) {
		return decodeValue(s);
	}
}
