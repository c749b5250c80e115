package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text helpers for the screens: titles fitted to a width, and durations in seconds shown as time.
 */
public final class TextUtils {
	private TextUtils() {
	}

	/**
	 * Returns the text if it fits, else the longest prefix with "..." that fits; null gives "".
	 */
	public static String truncate(String text, Font font, int width) {
		if (text == null) {
			return "";
		}
		if (font.stringWidth(text) <= width) {
			return text;
		}
		int n = text.length();
		while (n > 0 && font.stringWidth(text.substring(0, n) + "...") > width) {
			n--;
		}
		return text.substring(0, n) + "...";
	}

	/**
	 * Whole seconds as "M:SS", or "H:MM:SS" when withHours or from one hour; null when the text
	 * does not parse.
	 */
	public static String formatTime(String seconds, boolean withHours) {
		try {
			return format(Long.parseLong(seconds.trim()), withHours);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sums the comma-separated seconds (entries that do not parse count 0) and formats them as
	 * formatTime does.
	 */
	public static String formatDuration(String durs, boolean leadingSpace) {
		Vector parts = new Vector();
		StringUtil.split(durs, ",", parts);
		long total = 0;
		for (int i = 0; i < parts.size(); i++) {
			try {
				total += Long.parseLong(((String) parts.elementAt(i)).trim());
			} catch (Exception e) {
			}
		}
		return (leadingSpace ? " " : "") + format(total, false);
	}

	private static String format(long total, boolean withHours) {
		long h = total / 3600;
		long m = (total / 60) % 60;
		long s = total % 60;
		StringBuffer sb = new StringBuffer();
		if (withHours || h > 0) {
			sb.append(h).append(':').append(m < 10 ? "0" : "");
		}
		sb.append(m).append(':').append(s < 10 ? "0" : "").append(s);
		return sb.toString();
	}
}
