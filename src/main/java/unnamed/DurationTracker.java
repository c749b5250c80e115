/*
 * Reads a comma-separated list of slice durations from request parameters and keeps their count
 * and their sum as mediaLength. It answers per-slice durations and start offsets. For example,
 * durations "10,20,30" give mediaLength 60 and sliceOffset(2) = 30. load also hands the "profids"
 * value to BitrateConfig and stores a server path in the persistent hash.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

final class DurationTracker {
	private final StreamManager owner;
	volatile int count;
	private Vector durations;
	volatile int mediaLength;

	DurationTracker(StreamManager mgr) {
		this.owner = mgr;
		this.count = 0;
		this.durations = new Vector();
		this.mediaLength = 0;
	}

	final void load(Hashtable params) {
		// Length and list are cleared first, so a load without "durs" ends with mediaLength 0 and
		// an empty list.
		this.mediaLength = 0;
		this.durations.removeAllElements();
		String durs = (String) params.get("durs");
		if (durs != null) {
			Utils utils = (Utils) this.owner.services
					.lookup("UtilsIntf.class.getName()");
			utils.splitInto(durs, ",", this.durations);
			this.count = this.durations.size();
			// Each slice goes through sliceDuration, so unparseable entries add zero to the total.
			for (int d = 0; d < this.count; d++) {
				this.mediaLength += sliceDuration(d);
			}
		}
		String profileIds = (String) params.get("profids");
		StreamManager.getBitrateTable(this.owner);
		BitrateConfig.setActiveProfile(profileIds);
		PersistHash store = (PersistHash) this.owner.services
				.lookup("PersistHashIntf");
		try {
			String server = (String) params.get("server");
			if (server != null) {
				// putIfAbsent keeps any server already stored. Without a "server" parameter, the
				// fallback is the stored "activeserver" value followed by "api/file/". Any failure
				// here is swallowed.
				store.putIfAbsent("server", server);
			} else {
				store.putIfAbsent("server", store.get("activeserver")
						+ "api/file/");
			}
		} catch (Exception localException1) {
		}
	}

	/**
	 * Out-of-range indexes and non-numeric entries both give 0.
	 */
	final int sliceDuration(int idx) {
		try {
			return Integer.parseInt((String) this.durations.elementAt(idx));
		} catch (Exception ex) {
		}
		return 0;
	}

	final int sliceOffset(int endIdx) {
		int sum = 0;
		for (int d = 0; d < endIdx; d++) {
			sum += sliceDuration(d);
		}
		return sum;
	}
}
