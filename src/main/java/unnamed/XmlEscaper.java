package unnamed;

/**
 * The Class XmlEscaper.
 */
public final class XmlEscaper {

	/** The flag for non-ascii characters */
	private static int nonAsciiFlags = 2;

	/**
	 * Escapes '&' '>' '<' '"'. Non-ASCII characters are written as character
	 * references only when bit 1 of the non-ASCII flags is set.
	 * 
	 * @param in the input String
	 * @param escFlags the processing flags (not used)
	 * @return the escaped output String
	 */
	public static String escape(final String in, final int escFlags) {
		int length = in.length();
		// The input length is only the starting capacity; escapes make the output longer.
		StringBuffer out = new StringBuffer(in.length());

		for (int i = 0; i < length; i++) {
			char ch = in.charAt(i);
			switch (ch) {
			case '&':
				out.append("&amp;");
				continue;

			case '>':
				out.append("&gt;");
				continue;

			case '<':
				out.append("&lt;");
				continue;

			case '"':
				out.append("&quot;");
				continue;
			}
			// nonAsciiFlags is 2, so bit 1 is clear and non-ASCII characters are copied as-is.
			// With the bit set, 'é' would become "&#233;". Apostrophes are never escaped.
			if ((ch >= 0x80) && ((nonAsciiFlags & 1) != 0)) {
				out.append("&#" + ((int) ch) + ';');
			} else {
				out.append(ch);
			}
		}
		return out.toString();
	}
}
