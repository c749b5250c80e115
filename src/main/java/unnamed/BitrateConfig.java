/*
 * Holds one bitrate for a stream choice and turns it into a concrete bitrate through the current
 * StreamInfo of the SessionManager singleton. getBitrate, startBitrate and pick all pass the
 * stored value and a key to that stream and parse its string answer as an int. A null current
 * stream or a non-numeric answer therefore throws. qualityFor and getPlayerBitrate instead swallow
 * every exception and fall back to an empty string or "0".
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class BitrateConfig {
	/**
	 * This value is read once in each constructor, so changing it affects only instances created
	 * afterwards.
	 */
	public static int defaultBitrate = 60;
	private int bitrate;
	private boolean bitrateSet;

	BitrateConfig() {
		new Vector();
		// bitrateSet stays false until setBitrate runs, so callers can tell the default from a
		// chosen value.
		this.bitrateSet = false;
		this.bitrate = defaultBitrate;
	}

	public final void setBitrate(int brate) {
		this.bitrate = brate;
		this.bitrateSet = true;
	}

	public final boolean isBitrateSet() {
		return this.bitrateSet;
	}

	public final int getBandwidth() {
		return this.bitrate;
	}

	/**
	 * A null profile id is ignored; otherwise the ids string goes to the current stream as it is.
	 */
	public static void setActiveProfile(String n) {
		if (n == null)
			return;
		SessionManager mgr = SessionManager.getInstance();
		StreamInfo stream = mgr.getCurrent();
		stream.setProfileIds(n);
	}

	public final int getBitrate(String prop) {
		return pick(this.bitrate, prop);
	}

	public final int startBitrate(String key) {
		int brate = this.bitrate;
		StreamInfo stream = SessionManager.getInstance().getCurrent();
		String n = stream.startBitrate(brate, key);
		return Integer.parseInt(n);
	}

	static int pick(int brate, String prop) {
		SessionManager i = SessionManager.getInstance();
		StreamInfo stream = i.getCurrent();
		String n = stream.pickBitrate(brate, prop);
		return Integer.parseInt(n);
	}

	static String qualityFor(String prop) {
		SessionManager i = SessionManager.getInstance();
		StreamInfo stream = i.getCurrent();
		String s = "";
		try {
			// qualities is read at the same index as the matching bitrates entry. An unknown prop
			// gives index -1, elementAt throws, and the empty string is returned.
			int x = stream.bitrates.indexOf(prop);
			s = (String) stream.qualities.elementAt(x);
		} catch (Exception localException) {
		}

		return s;
	}

	public static String getPlayerBitrate() {
		String brate = "0";
		try {
			ServiceRegistry sr = ServiceRegistry.getInstance();
			MediaPlayer mp = (MediaPlayer) sr.lookup("MinezoPlayerIntf");
			Hashtable metaData = mp.getMetadata();

			// Without metadata, or if the lookup or cast fails, the result stays "0". A metadata
			// map with no "brate" entry yields null.
			if (metaData != null)
				brate = (String) metaData.get("brate");
		} catch (Exception localException) {
		}
		return brate;
	}
}
