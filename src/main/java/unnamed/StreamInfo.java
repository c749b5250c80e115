package unnamed;

import java.util.Vector;

/**
 * One transcode source ("xcodes"): its bitrates (kbit/s) with their qualities, start bitrate and
 * codecs. profileIds, when set, limits the bitrates to those of the clip being opened.
 */
final class StreamInfo {
	String id;
	Vector bitrates;
	Vector qualities;
	String bitrateList;
	String audio;
	String video;
	String init;
	String profileIds;

	StreamInfo() {
		this.bitrates = new Vector();
		this.qualities = new Vector();
	}

	final void setProfileIds(String csv) {
		this.profileIds = csv;
	}

	/**
	 * The largest allowed bitrate not above the bandwidth, else the smallest allowed one.
	 */
	final String pickBitrate(int bandwidthKbps, String mime) {
		int best = -1;
		int smallest = -1;
		for (int i = 0; i < this.bitrates.size(); i++) {
			String entry = (String) this.bitrates.elementAt(i);
			int rate;
			try {
				rate = Integer.parseInt(entry.trim());
			} catch (Exception e) {
				continue;
			}
			if ((this.profileIds != null)
					&& (("," + this.profileIds + ",").indexOf("," + entry.trim() + ",") < 0)) {
				continue;
			}
			if ((rate <= bandwidthKbps) && (rate > best)) {
				best = rate;
			}
			if ((smallest < 0) || (rate < smallest)) {
				smallest = rate;
			}
		}
		return "" + (best >= 0 ? best : smallest);
	}

	final String startBitrate(int bandwidthKbps, String mime) {
		if (this.init != null) {
			return this.init;
		}
		return pickBitrate(bandwidthKbps, mime);
	}
}
