/*
 * Coordinates streaming of clips that are cut into timed slices. Clips wait in pendingRequests and
 * startNextRequest moves one into activeRequests. buildRequest, openStream and fillRequestParams
 * then turn it into a slice download request with a remote path, a local storage URL and a
 * bitrate, which goes to the download queue and transport. Transport callbacks arrive in onEvent:
 * a finished slice goes to the playlist, and the next slice or clip is queued. Playback callbacks
 * arrive in onResult, which writes play events to the event history and schedules further
 * downloads. The mutable fields are shared by both callback paths. Static helpers take the manager
 * as an argument so that other classes can reach its private state.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class StreamManager implements EventListener, ViewListener, ResultCallback,
		SessionInfo, TrackCallback {
	/**
	 * State 1 means no transfer is running. onEvent also stores 3 after a processed slice and 4
	 * after a failure, and onResult only schedules new work from 1 or 4.
	 */
	private static final int STATE_IDLE = 1;
	private static final int STATE_FETCHING = 2;
	/**
	 * Copied into each request as "nretries". retryWithBackoff raises it and resetState sets it
	 * back to 0.
	 */
	private int retryCount = 0;
	/**
	 * Holds the "stopwatch" value of the last processed slice and is sent with later requests as
	 * "dtime".
	 */
	private long downloadTime = 0;
	/**
	 * Loaded from the persistent store in initialize and falls back to 40 when the stored value is
	 * missing or not a number.
	 */
	private int bitrate = 40;
	private int spinnerIndex = 0;
	private String storageMode;
	private int state = STATE_IDLE;
	/**
	 * 1 lets flushPlaylist start the playlist, 2 means it has been started, and onResult sets 3 on
	 * a playback failure.
	 */
	private int phase = 1;
	/**
	 * Static, so every instance shares these. maxSlices limits buffered playlist slices and how
	 * many local file names rotate, and resetState restores it from defaultSlices.
	 */
	private static int defaultSlices = 3;
	private static int maxSlices = 3;
	/**
	 * Chunk sizes in bytes: 81920 for unproxied mobile data with no stored override, and 819200
	 * for every other connection.
	 */
	private static int chunkSize = 80 * 1024;
	private static int largeChunkSize = 800 * 1024;
	/**
	 * Worked out once when the class loads, while maxSlices is still 3, which gives 6 slots. Later
	 * changes to maxSlices do not change it.
	 */
	private static final int rmsSlotCount = maxSlices + 3;
	private volatile PlaylistControl queue;
	private volatile PlaybackControl playlist;
	ServiceRegistry services = ServiceRegistry.getInstance();
	private Vector listeners;
	/**
	 * Kept from the last processed slice as slicelen divided by lapsed time, times 8. It is -1
	 * when lapsed is not positive and is sent as "drate".
	 */
	private int dataRate = 0;
	/**
	 * Resume positions keyed by clip id, loaded from the "jighistory" record in initialize. It
	 * stays null if creating or loading that record throws.
	 */
	private Keyed history;
	private String[] spinnerFrames = { "--", "\\ ", "| ", "/ " };
	private boolean cacheCleanup = false;
	private String dirPrefix = ""; // dir, or path
	private BitrateConfig bitrateTable = null;
	/**
	 * Clips waiting to stream, in start order. indexOfRequest keeps one entry per non-blank id.
	 */
	private volatile Vector pendingRequests = new Vector();
	/**
	 * Requests currently being fetched. startNextRequest only starts a clip while this is empty,
	 * so it normally holds at most one request.
	 */
	private volatile Vector activeRequests = new Vector();
	/**
	 * Finished slices whose local files are deleted on the next clearUrls call.
	 */
	private Vector pendingUrls = new Vector();
	/**
	 * Next record-store slot for "rms" mode, cycling from 0 to rmsSlotCount - 1.
	 */
	private int rmsIndex = 0;
	private volatile boolean streaming = false;
	private ParamMap lastMessage = null;
	private boolean useCdn = false;
	/**
	 * Session id mapped to "startTime.duration" from the previous report, so that later play
	 * events for the same session keep the first start time. It is cleared once it holds more than
	 * 30 entries.
	 */
	private Hashtable sliceCache = new Hashtable();
	/**
	 * Static counter that limits each out-of-bound media time report to the first two occurrences
	 * per class load.
	 */
	private static int warnCount = 0;
	/**
	 * Bandwidth statistics reported with each non-offline play event. The average is
	 * totalBandwidth / bandwidthSamples.
	 */
	private int minBandwidth;
	private int maxBandwidth;
	private long totalBandwidth = -1;
	private int bandwidthSamples = 1;
	/**
	 * Static flag: when true, the next bandwidth sample restarts the statistics. reportEvent sets
	 * it again on "pstop" and "pfail".
	 */
	private static boolean firstSample = true;
	/**
	 * Set when playback reports status 1. onBack uses it to send one "pstop" event and then clears
	 * it.
	 */
	private boolean paused;

	/**
	 * Must run before any other method, because listeners, queue, playlist and bitrateTable are
	 * created here and used everywhere else without null checks.
	 */
	public final void initialize() {
		String[] groups = { "XqIntf.class.getName()", "FdloadIntf",
				"PlayListIntf", "UtilsIntf.class.getName()" };
		// Registers this manager as a service so the named groups can look it up. The download
		// queue calls onTrackReady through the callback added below, and the playlist calls
		// onResult through its callback.
		this.services.register("StreamAppIntf", this, groups);
		Utils utils = (Utils) this.services.lookup("UtilsIntf.class.getName()");
		this.listeners = new Vector();
		this.queue = (PlaylistControl) ((PlaylistControl) this.services
				.lookup("XqIntf.class.getName()")).create();
		this.queue.addTrackCallback(this);
		this.playlist = (PlaybackControl) ((PlaybackControl) this.services
				.lookup("PlayListIntf")).create();
		this.playlist.addCallback(this);
		this.bitrateTable = new BitrateConfig();
		try {
			// History failures are swallowed. Every later use of history is inside a try block, so
			// a missing record only loses resume positions.
			this.history = utils.createRecord("jighistory", 40);
			this.history.load();
		} catch (Exception e1) {
		}
		ProfileInfo profile = (ProfileInfo) this.services
				.lookup("PropertiesIntf");
		this.storageMode = profile.getOption("Sbuf");
		if (this.storageMode == null) {
			this.storageMode = "file";
		}
		// The local variable is reused below for the "Cache-Cleanup" option. Both flags only
		// become true for the exact string "true".
		String useCdn = profile.getOption("Use-Cdn");
		this.useCdn = "true".equals(useCdn);
		useCdn = profile.getOption("Cache-Cleanup");
		if ((null != useCdn) && (useCdn.equals("true"))) {
			this.cacheCleanup = true;
		}
		PersistHash store = (PersistHash) this.services
				.lookup("PersistHashIntf");
		try {
			// A missing or non-numeric stored value falls back to 40. putIfAbsent then stores it
			// without replacing any existing entry.
			this.bitrate = Integer.parseInt(store.get("bitrate"));
		} catch (Exception e) {
			this.bitrate = 40;
			try {
				store.putIfAbsent("bitrate", "" + this.bitrate);
			} catch (Exception e1) {
			}
		}
	}

	public final String getStorageMode() {
		return this.storageMode;
	}

	public final void setStorageMode(String mode) {
		this.storageMode = mode;
	}

	/**
	 * Called by the download queue when a track is ready to fetch. Chunk size is large on
	 * broadband, and on mobile data without a proxy it is the stored "http_rdchunk" value or 80
	 * KB. Every other connection also gets the large size.
	 */
	public final void onTrackReady(ParamMap data) {
		this.state = STATE_FETCHING;
		Utils utils = (Utils) this.services
				.lookup("UtilsIntf.class.getName()");
		this.services.lookup("TransportFactoryIntf");
		DirectControl transport = (DirectControl) ((DirectControl) this.services
				.lookup(DirectControl.directKey)).create();
		transport.addEventListener(this);
		if (utils.isBroadband()) {
			transport.setChunkSize(largeChunkSize);
		} else if ((utils.isMobileData()) && (!utils.isProxied())) {
			PersistHash store = (PersistHash) this.services
					.lookup("PersistHashIntf");
			int chunkSize = StreamManager.chunkSize;
			try {
				chunkSize = Integer.parseInt(store.get("http_rdchunk"));
			} catch (Exception e) {
			}
			transport.setChunkSize(chunkSize);
		} else {
			transport.setChunkSize(largeChunkSize);
		}
		// "start-time" is read back by measureBandwidth as a decimal string. "stopwatch" is a Long
		// used by processSlice.
		data.put("start-time", "" + System.currentTimeMillis());
		data.put("stopwatch", new Long(System.currentTimeMillis()));
		this.lastMessage = data;
		// The transport is started before the request is queued on it.
		transport.start2();
		transport.queue(data);
	}

	/**
	 * Marks the manager idle, then takes the request off the transport and stops it. resetState
	 * and handleFailure call this for every active request.
	 */
	public final void releaseTransport(ParamMap data) {
		DirectControl transport = (DirectControl) ((DirectControl) this.services
				.lookup(DirectControl.directKey)).create();
		transport.addEventListener(this);
		this.state = STATE_IDLE;
		transport.removeItem(data);
		transport.stop();
	}

	private CopyableTable fillRequestParams(String fullurl, String startTime,
			String bitrate, int segNum, CopyableTable data, Hashtable qtable) {
		Hashtable attr = new Hashtable();
		Utils utils = (Utils) this.services
				.lookup("UtilsIntf.class.getName()");
		utils.parseUrl(fullurl, attr);
		this.dirPrefix = "dir";
		String ext = ".3gp";
		try {
			// A query "ext" entry overrides the default ".3gp" extension, but "cfile" mode below
			// replaces it with ".egp" again.
			if (qtable.containsKey("ext")) {
				ext = "." + qtable.get("ext");
			}
		} catch (Exception e) {
		}
		// Modes other than "file" and "cfile" force maxSlices back to 3 and keep the "dir" name
		// prefix. The file modes use the cache directory instead.
		if ((!this.storageMode.equals("file"))
				&& (!this.storageMode.equals("cfile"))) {
			maxSlices = 3;
		} else {
			this.dirPrefix = utils.getCacheDir();
			if (this.storageMode.equals("cfile")) {
				ext = ".egp";
			}
		}
		PersistHash store = (PersistHash) this.services
				.lookup("PersistHashIntf");
		String key = (String) qtable.get("cdnkey");
		// The server comes from the CDN lookup for the clip's "cdnkey" and falls back to the
		// stored "server" entry. Without an http or https scheme, the remote path is fullurl
		// unchanged.
		String server = CoreManager.getInstance().getCdnUrl(1, key);
		if (null == server) {
			server = store.get("server");
		}
		String actualUrl = fullurl;
		if ((server != null)
				&& ((server.startsWith("http://")) || (server.startsWith("https://")))) {
			actualUrl = server + fullurl + "/" + bitrate + "/" + (segNum + 1)
					+ ext;
		}
		String acck;
		// An access value stored under "acc." plus the CDN key is attached only when both the key
		// and the value exist.
		if ((key != null)
				&& (null != (acck = store.get("acc." + key)))) {
			data.put("acck", acck);
		}
		data.put("stream", "yes");
		data.put("url", fullurl);
		data.put("fullurl", fullurl);
		data.put("FdloadIntf.path", actualUrl);
		data.put("brate", bitrate);
		data.put("xcode", bitrate);
		data.put("quality", BitrateConfig.qualityFor(bitrate));
		data.put("slicetm", "" + startTime);
		data.put("sliceindex", "" + segNum);
		data.put("drate", "" + this.dataRate);
		data.put("nretries", "" + this.retryCount);
		data.put("dtime", "" + this.downloadTime);
		String random = "" + System.currentTimeMillis();
		data.put("random", random);
		if (attr.containsKey("host")) {
			data.put("host", attr.get("host"));
		}
		// The file name cycles by segment. With segNum 4 and maxSlices 3 it ends in ".1" plus the
		// extension, so at most maxSlices names exist for one random value.
		String localfileurl = this.dirPrefix + random + "." + (segNum % maxSlices)
				+ ext;
		if (this.storageMode.equals("file")) {
			localfileurl = "file:///" + localfileurl;
		} else if (this.storageMode.equals("rms")) {
			// Record-store mode ignores the built name and takes the next rotating slot. With
			// rmsSlotCount 6, slot 5 is followed by slot 0.
			localfileurl = "rms:///" + rmsIndex + ".3gp";
			this.rmsIndex = ((this.rmsIndex + 1) % rmsSlotCount);
		} else if (this.storageMode.equals("cfile")) {
			localfileurl = "file:///" + localfileurl;
			// "cfile" requests get a Long key made from the current time times a random number
			// from utils.randomBetween(100, 100000).
			long key2 = System.currentTimeMillis() * utils.randomBetween(100, 100000);
			data.put("cfilekey", new Long(key2));
		} else {
			localfileurl = "mem:///" + localfileurl;
		}
		data.put("FdloadIntf.localfileurl", localfileurl);
		return data;
	}

	/**
	 * Returns null when nothing is pending or a request is already active. Otherwise it takes the
	 * first pending clip, builds its request with the clip's stored "timeoffset" and marks that
	 * request active.
	 */
	public final ParamMap startNextRequest() {
		if (this.pendingRequests.isEmpty()) {
			return null;
		}
		if (this.activeRequests.isEmpty()) {
			ClipData clip = (ClipData) this.pendingRequests.firstElement();
			this.pendingRequests.removeElement(clip);
			int timeOffset = ((Integer) clip.get("timeoffset")).intValue();
			ParamMap request = buildRequest(clip, timeOffset);
			this.activeRequests.addElement(request);
			return request;
		}
		return null;
	}

	/**
	 * Clears any earlier "ts" and "sin" seek values before working out new ones.
	 */
	private ParamMap buildRequest(ClipData clip, int timeOffset) {
		try {
			clip.remove("ts");
			clip.remove("sin");
			if (timeOffset > 0) {
				ServiceRegistry services = ServiceRegistry.getInstance();
				Utils utils = (Utils) services
						.lookup("UtilsIntf.class.getName()");
				Vector durs = new Vector();
				// Walks the comma-separated slice durations to find the slice that contains
				// timeOffset. With "10,10,10" and 15, slice 0 does not reach 15, offset becomes
				// 10, and slice 1 matches, giving "ts" 10 and "sin" 1. An offset of 40 runs past
				// every slice and throws.
				utils.splitInto((String) clip.get("durs"), ",", durs);
				int offset = 0;
				int total = 0;
				int i;
				for (i = 0; i < durs.size(); i++) {
					total = Integer.parseInt((String) durs.elementAt(i));
					if (offset + total >= timeOffset) {
						break;
					}
					offset += total;
				}
				if (i < durs.size()) {
					clip.put("ts", "" + offset);
					clip.put("sin", "" + i);
				} else {
					throw new Exception("Invalid timeoffset for streaming "
							+ timeOffset + " >= " + offset);
				}
			}
			Hashtable attr = new Hashtable();
			// The URL comes from "stream", falling back to "clipid" and then "id". The query
			// parameters of that URL are parsed into attr.
			String url = (String) clip.get("stream");
			if (url == null) {
				url = (String) clip.get("clipid");
				if (url == null) {
					url = (String) clip.get("id");
					if (url == null) {
						throw new Exception("No url in clip");
					}
				}
			}
			StringUtil.parseQuery(url, attr);
			// "stream.queueonly" decides whether openStream only queues the first slice download
			// or also resets and restarts the player. The flag is removed right after use.
			ParamMap request = openStream(url, clip, attr, "true"
					.equals(clip.get("stream.queueonly")));
			clip.remove("stream.queueonly");
			request.put("clip", clip);
			request.put("cmd", "sstart");
			request.put("event-data-1", clip.get("id"));
			Utils utils = (Utils) this.services
					.lookup("UtilsIntf.class.getName()");
			request.put("event-id", utils.newUniqueId());
			request.put("clipsessid", utils.newUniqueId());
			return request;
		} catch (Throwable e) {
			// Checked exceptions leave through sneakyThrow without being wrapped, so callers
			// catching Exception still receive the original type.
			throw sneakyThrow(e);
		}
	}

	/**
	 * The index argument is ignored and replaced by the position of a pending clip with the same
	 * id. That clip is removed, and the new one goes to the front unless nothing was pending.
	 */
	public final void insertAt(int index, ClipData clip, int timeOffset) {
		boolean wasEmpty = false;
		if (0 >= this.pendingRequests.size()) {
			wasEmpty = true;
		}
		clip.put("timeoffset", new Integer(timeOffset));
		clip.remove("stream.queueonly");
		index = indexOfRequest(clip);
		if (index >= 0) {
			this.pendingRequests.removeElementAt(index);
		}
		if (wasEmpty) {
			this.pendingRequests.addElement(clip);
		} else {
			this.pendingRequests.insertElementAt(clip, 0);
		}
	}

	/**
	 * Appends only when no pending clip has the same id. A duplicate leaves the existing entry and
	 * its earlier time offset in place, while clips with a null or blank id are always appended.
	 */
	public final void enqueue(ClipData clip, int timeOffset) {
		clip.put("timeoffset", new Integer(timeOffset));
		clip.remove("stream.queueonly");
		int index = indexOfRequest(clip);
		if (index < 0) {
			this.pendingRequests.addElement(clip);
		}
	}

	public final void removeItem(ClipData clip) {
		int index = indexOfRequest(clip);
		if (index >= 0) {
			this.pendingRequests.removeElementAt(index);
		}
	}

	/**
	 * Matches only by the "id" entry. A null or blank id returns -1, so such clips are never found
	 * or removed by id.
	 */
	private int indexOfRequest(ClipData clip) {
		int index = -1;
		String id;
		if (((id = (String) clip.get("id")) == null)
				|| (id.trim().length() == 0)) {
			return index;
		}
		for (int i = 0; i < this.pendingRequests.size(); i++) {
			if (id.equals(((ClipData) this.pendingRequests.elementAt(i)).get("id"))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Clears everything and tries to start the next pending clip. A failure while building that
	 * request is swallowed.
	 */
	public final void restart() {
		resetState();
		try {
			startNextRequest();
		} catch (Exception e) {
		}
	}

	public final void clearRequests() {
		this.pendingRequests.removeAllElements();
		this.activeRequests.removeAllElements();
	}

	/**
	 * Runs after a clip's last slice is processed. The next pending clip is marked queue-only, so
	 * openStream queues its first slice without resetting the player that is still playing
	 * buffered slices. A build failure notifies listeners with status 8 and no data.
	 */
	private void advanceQueue() {
		try {
			this.activeRequests.removeAllElements();
			if (this.pendingRequests.isEmpty()) {
				return;
			}
			ClipData clip = (ClipData) this.pendingRequests.firstElement();
			this.pendingRequests.removeElement(clip);
			int timeOffset = ((Integer) clip.get("timeoffset"))
					.intValue();
			clip.put("stream.queueonly", "true");
			ParamMap request = buildRequest(clip, timeOffset);
			this.activeRequests.addElement(request);
		} catch (Exception e) {
			notifyListeners(8, null);
		}
	}

	public final ParamMap retry(ParamMap data) {
		// Works on a copy with the "dispatched", "invalid" and "stop" flags removed. The copy is
		// resubmitted to the download queue as an "sretry" command and then handled by a
		// RetryThread.
		ParamMap fetched = data.copy();
		fetched.remove("dispatched");
		fetched.remove("invalid");
		fetched.remove("stop");
		fetched.put("cmd", "sretry");
		this.queue.addTrack(fetched);
		if (!fetched.containsKey("invalid")) {
			RetryThread retryThread = new RetryThread(this, fetched);
			retryThread.start();
		}
		return fetched;
	}

	/**
	 * queryTable is the clip itself, and additionalAttrs holds the URL's query parameters. The
	 * DurationTracker replaces those parameters under "stream.attr", but the parameter table is
	 * still passed directly to openSliceRequest and StreamThread.
	 */
	private ParamMap openStream(String url, Hashtable queryTable,
			Hashtable additionalAttrs, boolean queueOnly) {
		CopyableTable data = new CopyableTable(this);
		data.put("stream.qtable", queryTable);
		data.put("stream.attr", additionalAttrs);
		DurationTracker attrs = new DurationTracker(this);
		data.put("stream.attr", attrs);
		if (queueOnly) {
			// Loads the clip's slice durations so that "tslices" and "media.len" are known before
			// the first slice request is built.
			attrs.load(queryTable);
			data.put("tslices", new Integer(attrs.count));
			data.put("media.len", new Integer(attrs.mediaLength));
			try {
				data.get("clip");
			} catch (Exception e) {
			}
			openSliceRequest(url, queryTable, additionalAttrs, data);
			Bootstrap.getInstance().increment("stream.thread", 1L);
			this.queue.addTrack(data);
			return data;
		}
		attrs.load(queryTable);
		data.put("tslices", new Integer(attrs.count));
		data.put("media.len", new Integer(attrs.mediaLength));
		this.services.lookup("PropertiesIntf");
		PersistHash store = (PersistHash) this.services
				.lookup("PersistHashIntf");
		store.get("server");
		// Outside playlist mode, opening a stream drops every queued and buffered slice of the
		// previous clip first.
		if (!AppCore.getInstance().getSession().isPlaylistMode()) {
			resetState();
		}
		this.streaming = true;
		// Prepares the player for a fresh clip: attach this view, stop any playback, unmute, let
		// the playlist advance on its own, and show the loading screen. The StreamThread then
		// continues in the background.
		CanvasHolder canvas = (CanvasHolder) this.services
				.lookup("MinezoPlayerScreenIntf");
		canvas.addView(this);
		MediaPlayer player = (MediaPlayer) this.services
				.lookup("MinezoPlayerIntf");
		try {
			player.stop();
		} catch (Exception e) {
		}
		player.setMuted(false);
		this.playlist.setAutoAdvance(true);
		canvas.makeCurrent();
		canvas.showLoading();
		StreamThread stThread = new StreamThread(this, url, queryTable,
				additionalAttrs, data);
		stThread.start();
		return data;
	}

	/**
	 * Builds the first slice request for a clip from its "ts" start time and "sin" slice number,
	 * which default to "0" and 0 when missing or not a number.
	 */
	public final ParamMap openSliceRequest(String url, Hashtable queryTable,
			Hashtable attrs, CopyableTable request) {
		ParamMap result = null;
		String startTime = (String) queryTable.get("ts");
		if (startTime == null) {
			startTime = "0";
		}
		int segNum = 0;
		try {
			segNum = Integer.parseInt((String) queryTable.get("sin"));
		} catch (Exception e) {
		}
		String mime = (String) queryTable.get("mime");
		if (mime == null) {
			mime = "video/3gpp";
		}
		try {
			int br = 0;
			// The same bitrate rule as processSlice. Bandwidth at or below the default picks the
			// default rate. With at most one slice buffered and bandwidth of at least 58 the start
			// bitrate is used, otherwise the table's current bitrate. A result of 0 becomes the
			// default.
			if (this.bitrateTable.getBandwidth() <= BitrateConfig.defaultBitrate) {
				br = BitrateConfig.pick(
						BitrateConfig.defaultBitrate, mime);
			} else if ((this.playlist.getSliceCount() <= 1)
					&& (this.bitrateTable.getBandwidth() >= 58)) {
				br = this.bitrateTable.startBitrate(mime);
			} else {
				br = this.bitrateTable.getBitrate(mime);
			}
			if (br == 0) {
				br = BitrateConfig.defaultBitrate;
			}
			fillRequestParams(url, startTime, "" + br, segNum, request,
					queryTable);
			if (attrs.containsKey("name")) {
				request.put("name", attrs.get("name"));
			}
			request.put("stopwatch", new Long(System.currentTimeMillis()));
			request.put("streamstart", "yes");
			try {
				request.put("starttime", startTime);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			throw e;
		}
		result = request;
		return result;
	}

	private void prepareCacheDir() {
		try {
			if (this.storageMode.equals("file")) {
				return;
			}
			Utils utils = (Utils) this.services
					.lookup("UtilsIntf.class.getName()");
			String prefix = "dir";
			FileStore fs = utils.createMemoryStore();
			for (int i = 0; i < maxSlices; i++) {
				fs.delete("mem:///" + prefix + i + ".3gp");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * No stored exception counts as recoverable. A CodecException, NetworkException,
	 * SecurityException or TransferException does not, and any other type does.
	 */
	public final boolean isRecoverable(ParamMap item) {
		boolean result = true;
		Exception e = (Exception) item.get("exception");
		if (e == null) {
			return result;
		}
		if (e instanceof CodecException) {
			result = false;
		} else if (e instanceof NetworkException) {
			result = false;
		} else if ((e instanceof SecurityException)) {
			result = false;
		} else if ((e instanceof TransferException)) {
			result = false;
		}
		return result;
	}

	private void handleFailure(ParamMap data, Exception e) {
		// Read before releasing the transport. A request flagged "invalid" with the value "true"
		// is only released and dropped from the queue, with no reporting.
		boolean invalid = "true".equals(data.get("invalid"));
		try {
			releaseTransport(data);
			this.queue.removeTrack(data);
		} catch (Exception e01) {
		}
		if (invalid) {
			return;
		}
		data.put("exception", e);
		// For failures that cannot be recovered, playback stops and all state is reset. A "pstop"
		// event goes out for the clip the player still holds, and with CDN use enabled the event
		// reporter is pinged.
		if (!isRecoverable(data)) {
			MediaPlayer player = (MediaPlayer) this.services
					.lookup("MinezoPlayerIntf");
			ParamMap cur = player.getMetadata();
			try {
				this.playlist.stop();
			} catch (Exception e02) {
			}
			resetState();
			if (null != cur) {
				reportEvent("pstop", cur);
			}
			if (this.useCdn) {
				try {
					EventReporter store = (EventReporter) this.services
							.lookup("PingIntf");
					store.ping();
				} catch (Exception e02) {
				}
			}
		}
		// Listeners get status 2 for a TransferException, or for a CodecException on a request
		// carrying "invalid" or "stop". Every other failure gets status 8.
		boolean serverError = (data.containsKey("invalid"))
				|| (data.containsKey("stop"));
		serverError = (serverError) && ((e instanceof CodecException));
		if (((e instanceof TransferException)) || (serverError)) {
			notifyListeners(2, data);
		} else {
			notifyListeners(8, data);
		}
	}

	/**
	 * Fetches another track only when the download queue has one and the playlist holds fewer than
	 * maxSlices slices. Otherwise the manager goes idle until playback frees a slot and onResult
	 * calls here again.
	 */
	private void scheduleNext(ParamMap data) {
		if ((this.queue.getCount() > 0)
				&& (this.playlist.getSliceCount() < maxSlices)) {
			this.services.lookup("UiIntf.class.getName()");
			try {
				this.queue.advanceTrack();
				notifyListeners(3, data);
				notifyListeners(11, data);
			} catch (Exception e) {
				handleFailure(data, e);
			}
		} else {
			this.state = STATE_IDLE;
		}
	}

	private boolean processSlice(ParamMap slice, Object url) {
		int index = 0;
		boolean result = false;
		try {
			// The playlist reads the file from its own key, so the download's local URL is copied
			// across before the slice is added.
			slice.put("PlayListIntf.localfileurl", (String) slice.get("FdloadIntf.localfileurl"));
			this.playlist.addSlice(slice);
			index = this.playlist.getSliceCount();
			long lapsed = ((Long) slice.get("stopwatch")).longValue();
			this.dataRate = -1;
			// The stored rate is slicelen divided by lapsed, then times 8, all in integer
			// arithmetic. With 100000 and 2000 it is 50, then 400, and a quotient below 1 stores
			// 0.
			int slicelen = ((Integer) slice.get("slicelen")).intValue();
			if (lapsed > 0) {
				this.dataRate = (slicelen / (int) lapsed);
				this.dataRate <<= 3;
			}
			this.downloadTime = lapsed;
			int totalSlices = ((Integer) slice.get("tslices")).intValue();
			int sliceIndex = Integer.parseInt((String) slice.get("sliceindex"));
			// With 5 total slices, slice index 4 leaves 0 remaining and so counts as the clip's
			// last slice.
			int remaining = totalSlices - sliceIndex - 1;
			// moreSlices is true while further slices follow, and false at the last slice.
			boolean moreSlices = true;
			if (remaining <= 0) {
				moreSlices = false;
			}
			DurationTracker attr = (DurationTracker) slice.get("stream.attr");
			slice.put("duroffset", "" + attr.sliceOffset(sliceIndex));
			Hashtable clip = (Hashtable) slice.get("clip");
			String mime = (String) clip.get("mime");
			if (mime == null) {
				mime = "video/3gpp";
			}
			int br = 0;
			if (this.bitrateTable.getBandwidth() <= BitrateConfig.defaultBitrate) {
				br = BitrateConfig.pick(
						BitrateConfig.defaultBitrate, mime);
			} else if ((this.playlist.getSliceCount() <= 1)
					&& (this.bitrateTable.getBandwidth() >= 58)) {
				br = this.bitrateTable.startBitrate(mime);
			} else {
				br = this.bitrateTable.getBitrate(mime);
			}
			int dur = attr.sliceDuration(sliceIndex);
			// The finished slice is no longer active. It is replaced by the follow-up request, or
			// by the next clip in advanceQueue, so that startNextRequest keeps seeing a busy manager.
			this.activeRequests.removeElement(slice);
			if (moreSlices) {
				// The next slice starts at (sliceIndex + 1) times the current slice's duration.
				// With index 1 and duration 10 the request gets start time "20" and slice number
				// 2.
				int offset = (sliceIndex + 1) * dur;
				CopyableTable request = new CopyableTable(this);
				fillRequestParams((String) slice.get("fullurl"), "" + offset, "" + br,
						sliceIndex + 1, request, clip);
				// The follow-up request inherits session, event and timing fields from the
				// finished slice, so its play events and reports stay tied to the same clip
				// session.
				request.put("name", "" + slice.get("name"));
				request.put("clip", slice.get("clip"));
				request.put("clipsessid", "" + slice.get("clipsessid"));
				request.put("mediatime", "" + slice.get("mediatime"));
				request.put("event-id", "" + slice.get("event-id"));
				request.put("cmd", "sprog");
				request.put("event-data-1", "" + slice.get("url"));
				request.put("random", "" + slice.get("random"));
				request.put("totalmediatime", "" + slice.get("totalmediatime"));
				if (slice.containsKey("stream.attr")) {
					request.put("stream.attr", slice.get("stream.attr"));
				}
				if (slice.containsKey("tslices")) {
					request.put("tslices", slice.get("tslices"));
				}
				if (slice.containsKey("media.len")) {
					request.put("media.len", slice.get("media.len"));
				}
				request.put("start-time", slice.get("start-time"));
				this.activeRequests.addElement(request);
				this.queue.addTrack(request);
			} else {
				advanceQueue();
			}
			// the limit is 1 while slices remain, otherwise the non-positive remaining count
			if ((index < (moreSlices ? 1 : remaining))
					&& (index < maxSlices - 1)) {
				// Returns true without a reload only when the playlist count is below both limits.
				// For example, a count of 1 with more slices pending fails 1 < 1, so a
				// ReloadThread starts. Any exception above returns false, and onEvent then leaves
				// the request on the transport and queue.
				result = true;
			} else {
				try {
					ReloadThread rThread = new ReloadThread(this);
					rThread.start();
					result = true;
				} catch (Exception e) {
					this.state = STATE_IDLE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds one play-event record and stores it in the event history under the clip session id.
	 * Durations are tracked across calls through sliceCache, and every failure inside is
	 * swallowed.
	 */
	private final void reportEvent(String eventType, ParamMap data) {
		if (data == null) {
			return;
		}
		PersistHash eventHistory = (Keyed) this.services
				.lookup("event-history");
		Utils utils = (Utils) this.services
				.lookup("UtilsIntf.class.getName()");
		String sessionId = (String) data.get("clipsessid");
		String clipId = (String) data.get("url");
		int startTime = -1;
		int dur = 0;
		int sliceIndex = 0;
		int mediaTime = 0;
		try {
			try {
				// A cached "start.duration" value from an earlier report keeps the session's
				// original start time. On the first report startTime stays -1 and is later taken
				// from the slice offset.
				String info = (String) this.sliceCache.get(sessionId);
				startTime = Integer.parseInt(info.substring(0, info.indexOf('.')));
				dur = Integer.parseInt(info.substring(info.indexOf('.') + 1));
			} catch (Exception e) {
			}
			DurationTracker trackInfo = (DurationTracker) data
					.get("stream.attr");
			try {
				sliceIndex = Integer.parseInt((String) data.get("sliceindex"));
			} catch (Exception e) {
			}
			try {
				mediaTime = Integer.parseInt((String) data
						.get("mediatime"));
			} catch (Exception e) {
			} finally {
				// clamp a media time that runs past the current slice
				try {
					int sliceDurationTime = trackInfo.sliceDuration(sliceIndex);
					// A media time more than 10 past the slice duration is reported, at most twice
					// per class load, and clamped. With a slice duration of 10, a media time of 25
					// becomes 10, while 20 is left as is.
					if (mediaTime > sliceDurationTime + 10) {
						if (warnCount < 2) {
							Hashtable slicePtr = new Hashtable();
							slicePtr.put("clipid", clipId);
							slicePtr.put("start", "" + startTime);
							slicePtr.put("mediatime", "" + mediaTime);
							slicePtr.put("currslicetime", "" + sliceDurationTime);
							slicePtr.put("sliceindex", "" + sliceIndex);
							CoreManager.getInstance();
							CoreManager.reportError("media_time_out_of_bound",
									slicePtr);
							warnCount++;
						}
						mediaTime = sliceDurationTime;
					}
				} catch (Exception e) {
				}
			}

			int currOffset = trackInfo.sliceOffset(sliceIndex);
			int currSliceDurationTime = trackInfo.sliceDuration(sliceIndex);
			// The slice offset is capped at media length minus this slice's duration when it
			// exceeds that by more than 10. With a length of 60 and slices of 10, an offset of 71
			// becomes 50.
			int durationTime = trackInfo.mediaLength - currSliceDurationTime;
			try {
				if (currOffset > durationTime + 10) {
					if (warnCount < 2) {
						Hashtable slicePtr = new Hashtable();
						slicePtr.put("clipid", clipId);
						slicePtr.put("start", "" + startTime);
						slicePtr.put("mediatime", "" + mediaTime);
						slicePtr.put("currslicetime", "" + currSliceDurationTime);
						slicePtr.put("sliceindex", "" + sliceIndex);
						CoreManager.getInstance();
						CoreManager.reportError("slice_dur_out_of_bound", slicePtr);
						warnCount++;
					}
					currOffset = durationTime;
				}
			} catch (Exception e) {
			}

			if (-1 == startTime) {
				startTime = trackInfo.sliceOffset(sliceIndex);
			}
			// The duration is the absolute play position minus the session start. With start 0,
			// slice offset 20 and media time 5 it is 25. A zero duration stores nothing, so a
			// repeated identical position is not recorded twice.
			int endTime = currOffset + mediaTime;
			dur = endTime - startTime;
			if (dur == 0) {
				return;
			}
			if (this.sliceCache.size() > 30) {
				this.sliceCache.clear();
			}
			this.sliceCache.put(sessionId, "" + startTime + "." + dur);
			String clipSource = "unknown";
			String channelId = null;
			String playType = null;
			try {
				Hashtable clip = (ClipData) data.get("clip");
				if (eventType != "pcomp") {
					// Stores the absolute position as the clip's resume point. getResumePosition
					// reads it back, and completion removes it in onResult.
					try {
						this.history.put((String) clip.get("id"),
								"" + (currOffset + mediaTime));
					} catch (Exception e) {
					}
				}
				try {
					playType = "" + clip.get("offline");
					if ((playType != null)
							&& (playType.equalsIgnoreCase("yes"))) {
						playType = "offline";
					} else {
						playType = "normal";
					}
				} catch (Exception e) {
					playType = "normal";
				}
				clipSource = (String) clip.get("vendorid");
				if (clipSource == null) {
					clipSource = "unknown";
				}
				// Only the part before the first '/' of "channelid" is reported. A missing channel
				// id throws here and leaves channelId null in the payload.
				channelId = (String) clip.get("channelid");
				int idx = channelId.indexOf('/');
				if (idx != -1) {
					channelId = channelId.substring(0, idx);
				}
			} catch (Exception e) {
			}

			String appStore = "unknown";
			String platform = "j2me";
			String os = "j2me";
			String appVersion = "unknown";

			String mid;
			String cpkey;
			try {
				ServiceRegistry services = ServiceRegistry.getInstance();
				PersistHash store = (PersistHash) services
						.lookup("PersistHashIntf");
				mid = store.get("appid");
				cpkey = store.get("cpkey");
			} catch (Exception e) {
				mid = "unknown";
				cpkey = "unknown";
			}

			try {
				appStore = ((MIDlet) AppCore.getInstance().getMidlet())
						.getAppProperty("Minezo-AppStore-Id");
			} catch (Exception e) {
			}
			if ((appStore == null) || (appStore.length() <= 0)) {
				appStore = "unknown";
			}

			try {
				ProfileInfo profile = (ProfileInfo) this.services
						.lookup("PropertiesIntf");
				platform = profile.getPlatform();
			} catch (Exception e) {
			}
			if ((platform == null) || (platform.length() <= 0)) {
				platform = "j2me";
			}
			platform = StringUtil.encode(platform);

			try {
				appVersion = ((MIDlet) AppCore.getInstance().getMidlet())
						.getAppProperty("Minezo-Build-Version");
			} catch (Exception e) {
			}
			if ((appVersion == null) || (appVersion.length() <= 0)) {
				appVersion = "unknown";
			}

			String prefix = "play";
			String mime = (String) data.get("mime");
			if ((mime != null) && (mime.startsWith("audio")))
				prefix = "play_audio";
			if ((eventType == "pstop") || (eventType == "pfail")) {
				firstSample = true;
			}
			// The payload is a slash-separated path of alternating names and values.
			String payload = "event/" + prefix + "/play_event/" + eventType
					+ "/play_clipid/" + clipId + "/play_chanid/" + channelId
					+ "/play_stime/" + startTime + "/play_dur/" + dur
					+ "/play_type/" + playType + "/play_clipvendorid/"
					+ clipSource + "/appstore/" + appStore + "/platform/"
					+ platform + "/os/" + os + "/build/" + appVersion
					+ "/appid/" + mid + "/cpkey/" + cpkey;

			if (!playType.equalsIgnoreCase("offline")) {
				// Non-offline plays add the current bandwidth and the collected statistics. A
				// total of 300 over 3 samples reports an average of 100.
				payload = payload + "/bw/" + utils.getBandwidth()
					+ "/bw_max/" + this.maxBandwidth + "/bw_min/"
						+ this.minBandwidth + "/bw_avg/"
						+ (this.totalBandwidth / this.bandwidthSamples);
			}
			eventHistory.put(sessionId, payload);
			// An offline completion is pushed to the event reporter at once instead of waiting for
			// the next ping.
			if ((playType.equals("offline")) && (eventType == "pcomp"))
				try {
					EventReporter store = (EventReporter) this.services
							.lookup("PingIntf");
					store.pingNow();
				} catch (Exception e) {
				}
		} catch (Exception e) {
		}
	}

	/**
	 * Stores the clip's absolute media time, which is mediaTime plus sliceIndex times the current
	 * slice duration. With slice 2, duration 10 and media time 4, "totalmediatime" is "24" and
	 * "timeoffset" is "20". Nothing is written when media time is 0.
	 */
	private void updateSliceInfo(ParamMap data) {
		try {
			int sliceIndex = 0;
			try {
				sliceIndex = Integer.parseInt((String) data.get("sliceindex"));
			} catch (Exception e) {
			}
			DurationTracker trackInfo = (DurationTracker) data
					.get("stream.attr");
			int currSliceTime = trackInfo.sliceDuration(sliceIndex);
			int mediaTime = 0;
			try {
				mediaTime = Integer.parseInt((String) data.get("mediatime"));
			} catch (Exception e) {
			}
			int totalTimeSecs = mediaTime;
			if (mediaTime > 0) {
				totalTimeSecs += sliceIndex * currSliceTime;
				data.put("totalmediatime", "" + totalTimeSecs);
				data.put("timeoffset", "" + sliceIndex * currSliceTime);
				Utils utils = (Utils) this.services
						.lookup("UtilsIntf.class.getName()");
				String str = utils.formatTime((long) (totalTimeSecs * 1000));
				str.substring(0, str.indexOf('.'));
			}
			try {
				data.containsKey("starttime");
			} catch (Exception e) {
			}
			int slicelen = 0;
			try {
				slicelen = ((Integer) data.get("slicelen")).intValue();
			} catch (Exception e) {
			}
			// Without a positive "slicelen", the status and spinner updates are skipped.
			if (slicelen == 0) {
				return;
			}
			Integer.parseInt((String) data.get("offset"));
			this.bitrateTable.getBandwidth();
			this.bitrateTable.isBitrateSet();
			BitrateConfig.getPlayerBitrate();

			// The spinner index cycles through the four frames. It also advances when anything
			// above throws.
			this.spinnerIndex = ((this.spinnerIndex + 1) % this.spinnerFrames.length);
			Utils utils = (Utils) this.services.lookup("UtilsIntf.class.getName()");
			utils.updateStatus();
		} catch (Exception e) {
			this.spinnerIndex = ((this.spinnerIndex + 1) % this.spinnerFrames.length);
		}
	}

	private void updatePlayTime(ParamMap data) {
		try {
			data.put("netbw", "" + this.bitrateTable.getBandwidth());
			// The play time is the slice's media time plus its "duroffset". With 5 and 20 it
			// becomes 25 seconds, formatted and cut at the first '.'. A media time of 0 leaves the
			// title empty and the total at 0, and a missing field leaves the map unchanged apart
			// from "netbw".
			int timeSecs = Integer.parseInt((String) data.get("mediatime"));
			int duroffset = Integer.parseInt((String) data.get("duroffset"));
			String title = "";
			if (timeSecs > 0) {
				timeSecs += duroffset;
				Utils utils = (Utils) this.services.lookup("UtilsIntf.class.getName()");
				String str = utils.formatTime((long) (timeSecs * 1000));
				title = str.substring(0, str.indexOf('.'));
			}
			data.put("playtime", title);
			data.put("totalmediatime", "" + timeSecs);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the rate in bits per millisecond, and -1 for files under 80 KB, missing fields or
	 * zero elapsed time. For example 200000 bytes over 2000 ms gives 1600000 / 2000 = 800, which
	 * is also passed to utils.
	 */
	private int measureBandwidth(ParamMap data) {
		int bandwidth = -1;
		try {
			long len = Long.parseLong((String) data.get("http.filelen"));
			if (len < 80 * 1024) {
				return -1;
			}
			long start = Long.parseLong((String) data.get("start-time"));
			len <<= 3;
			int elapsed = (int) (System.currentTimeMillis() - start);
			bandwidth = (int) (len / elapsed);
			Utils utils = (Utils) this.services.lookup("UtilsIntf.class.getName()");
			utils.setBandwidth(bandwidth);
		} catch (Exception e) {
		}
		return bandwidth;
	}

	public final void onEvent(int status, ParamMap data, Object result) {
		// Transport events are ignored once the download queue is empty or the request is flagged
		// "invalid". Status 1 is progress, 5 a finished download and 7 a failure.
		if (0 == this.queue.getCount()) {
			return;
		}
		if (data.containsKey("invalid")) {
			return;
		}
		data.get("offset");
		switch (status) {
		case 1: {
			data.put("cmd", "sprog");
			updateSliceInfo(data);
			updatePlayTime(data);
			notifyListeners(9, data);
			break;
		}
		case 5: {
			System.gc();
			int bandwidth = measureBandwidth(data);
			DirectControl transport = (DirectControl) ((DirectControl) this.services
					.lookup(DirectControl.directKey)).create();
			transport.addEventListener(this);
			PersistHash store = (PersistHash) this.services
					.lookup("PersistHashIntf");
			try {
				// Records the first chunk size that completed a download, and never overwrites it
				// later.
				store.putIfAbsent("sweetspot", "" + transport.getChunkSize());
			} catch (Exception e) {
			}
			if (bandwidth >= 0) {
				this.bitrateTable.setBitrate(bandwidth);
				// bandwidth statistics for the play event report
				this.bandwidthSamples++;
				if (firstSample) {
					this.bandwidthSamples = 1;
					this.totalBandwidth = 0L;
					this.maxBandwidth = bandwidth;
					this.minBandwidth = bandwidth;
					PersistHash hash = (PersistHash) ServiceRegistry.getInstance()
							.lookup("PersistHashIntf");
					hash.get("cdn.active");
					firstSample = false;
				}
				if (bandwidth > this.maxBandwidth) {
					this.maxBandwidth = bandwidth;
				} else if (bandwidth < this.minBandwidth) {
					this.minBandwidth = bandwidth;
				}
				this.totalBandwidth += (long) bandwidth;
			}
			// Only a slice the playlist accepted is removed from the transport and queue before
			// the next fetch is scheduled. A rejected slice stays in both.
			if (processSlice(data, result)) {
				try {
					transport.removeItem(data);
				} catch (Exception e) {
				}
				try {
					this.queue.removeTrack(data);
				} catch (Exception e) {
				}
				this.state = 3;
				scheduleNext(data);
				return;
			}
			break;
		}
		case 7: {
			// Failure state 4 lets onResult schedule new work after handleFailure has run.
			this.state = 4;
			handleFailure(data, (Exception) result);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Releases every active transport request, empties the download queue and playlist, and
	 * deletes memory slots and tracked local files. It also sets counters and maxSlices back to
	 * their defaults, clears record-store slots in "rms" mode and detaches this view from the
	 * player screen.
	 */
	private void resetState() {
		for (int i = 0; i < this.activeRequests.size(); i++) {
			ParamMap data = (ParamMap) this.activeRequests.elementAt(i);
			try {
				releaseTransport(data);
			} catch (Exception e) {
			}
		}
		this.activeRequests.removeAllElements();
		this.queue.stop();
		this.queue.clear();
		this.playlist.release();
		this.playlist.clear();
		prepareCacheDir();
		this.phase = 1;
		this.state = STATE_IDLE;
		this.dataRate = 0;
		this.retryCount = 0;
		maxSlices = defaultSlices;
		this.streaming = false;
		this.lastMessage = null;
		clearUrls(null);
		if ("rms".equals(this.storageMode)) {
			clearRmsSlots();
		}
		CanvasHolder canvas = (CanvasHolder) this.services
				.lookup("MinezoPlayerScreenIntf");
		canvas.removeView(this);
		canvas.stop();
	}

	/**
	 * Deletes the local files of the tracked slices and then tracks only keep. The file of a
	 * finished slice therefore survives until the next slice finishes or the state is reset.
	 */
	private void clearUrls(ParamMap keep) {
		try {
			for (int i = 0; i < this.pendingUrls.size(); i++) {
				ParamMap data = (ParamMap) this.pendingUrls
						.elementAt(i);
				String url = (String) data.get("FdloadIntf.localfileurl");
				try {
					deleteUrl(url);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		this.pendingUrls.removeAllElements();
		if (keep != null) {
			this.pendingUrls.addElement(keep);
		}

	}

	public final void clearStorage() {
		clearRmsSlots();
	}

	/**
	 * In "file" mode it lists the cache directory and deletes every entry in it. Every other mode
	 * deletes the record-store slot names 0 to rmsSlotCount - 1.
	 */
	private void clearRmsSlots() {
		Utils utils = (Utils) this.services
				.lookup("UtilsIntf.class.getName()");
		this.services.lookup("PropertiesIntf");

		try {
			String urlBase = "rms://";
			if ("file".equals(this.storageMode)) {
				urlBase = "file:///" + utils.getCacheDir();
			}
			if (urlBase.startsWith("rms://")) {
				FileStore fileStore = utils.createRmsStore();
				for (int i = 0; i < rmsSlotCount; i++) {
					fileStore.delete("rms:///" + i + ".3gp");
				}
			} else if (urlBase.startsWith("file://")) {
				FileStore fileStore = utils.createFileStore();
				Vector files = fileStore.list(urlBase);
				for (int i = 0; i < files.size(); i++) {
					String name = (String) files.elementAt(i);
					try {
						fileStore.delete(name);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Receives playlist callbacks. 1 means playback started, 2 a slice finished, 3 the clip
	 * reached its end, 4 a stop, 5 a media time tick and 6 a failure. Exceptions are printed and
	 * never propagate.
	 */
	public final void onResult(int status, ParamMap data, Object result) {
		try {
			String url;
			switch (status) {
			case 1: {
				reportEvent("pprog", data);
				this.paused = true;
				CanvasHolder caption = (CanvasHolder) this.services
						.lookup("MinezoPlayerScreenIntf");
				caption.stop();
				caption.markPlaying();
				break;
			}
			case 2: {
				try {
					// Frees the finished slice, then either plays the next buffered slice or, when
					// paused or nothing is buffered, shows the loading screen.
					this.playlist.removeSlice(data);
				} catch (Exception e) {
				}
				System.gc();
				try {
					if ((!this.playlist.isPaused())
							&& (this.playlist.getSliceCount() > 0)) {
						this.playlist.start();
					}
					else
					{
						this.services.lookup("UiIntf.class.getName()");
						CanvasHolder caption = (CanvasHolder) this.services.lookup("MinezoPlayerScreenIntf");
						caption.showLoading();
					}
				} catch (Exception e) {
					handleFailure(data, e);
				}
				updateSliceInfo(data);

				clearUrls(data);
				int sliceIndex;
				int tslices;
				try {
					sliceIndex = Integer.parseInt((String) data.get("sliceindex"));
					tslices = ((Integer) data.get("tslices")).intValue();
				} catch (Exception e) {
					sliceIndex = 0;
					tslices = 1;
				}

				// On the clip's last slice the resume position is dropped, because a completed
				// clip restarts from the beginning. Completion is then reported and the controls
				// are shown.
				if (sliceIndex == tslices - 1) {
					try {
						Hashtable clip = (ClipData) data.get("clip");
						if (clip != null) {
							this.history.remove((String) clip.get("id"));
						}
					} catch (Exception e) {
					}
					reportEvent("pcomp", data);
					notifyListeners(1, data);
					CanvasHolder caption = (CanvasHolder) this.services.lookup("MinezoPlayerScreenIntf");
					caption.revealControls();
				} else {
					reportEvent("pprog", data);
				}
				try {
					FileStore fs = (FileStore) data.get("fileutil");
					fs.close();
				} catch (Exception e) {
				}

				Utils utils = (Utils) this.services
						.lookup("UtilsIntf.class.getName()");
				// With cache cleanup on, mobile data and no broadband, the slice file is deleted
				// at once, unless the playlist holds exactly maxSlices - 1 slices.
				if ((this.cacheCleanup)
						&& (this.playlist.getSliceCount() != maxSlices - 1)
						&& (utils.isMobileData()) && (!utils.isBroadband())) {
					url = (String) data.get("FdloadIntf.localfileurl");
					deleteUrl(url);
				}
				if (this.useCdn) {
					try {
						Keyed eventHistory = (Keyed) this.services
								.lookup("event-history");
						if (eventHistory.size()>0) {
							EventReporter store = (EventReporter) this.services
									.lookup("PingIntf");
							store.ping();
						}
					} catch (Exception e) {
					}
				}
				// Only an idle or failed state (1 or 4) starts the next transfer here. A running
				// fetch schedules itself from onEvent.
				switch (this.state) {
				case STATE_IDLE:
				case 4:
					scheduleNext(data);
				}
				break;
			}
			case 3: {
				this.phase = 1;
				int sliceIndex;
				int tslices;
				try {
					sliceIndex = Integer.parseInt((String) data.get("sliceindex"));
					tslices = ((Integer) data.get("tslices")).intValue();
				} catch (Exception e) {
					sliceIndex = 0;
					tslices = 1;
				}
				// Outside playlist mode, an end before the last slice tells listeners with status
				// 10. Otherwise completion is reported, and the screen finishes the clip only when
				// no request is pending, active or buffered.
				if ((sliceIndex != tslices - 1)
						&& (!AppCore.getInstance().getSession().isPlaylistMode())) {
					notifyListeners(10, data);
				}
				else {
					reportEvent("pcomp", data);
					CanvasHolder caption = (CanvasHolder) this.services
							.lookup("MinezoPlayerScreenIntf");
					updatePlayTime(data);
					DurationTracker trackInfo = (DurationTracker) data.get("stream.attr");
					data.put("totalmediatime", "" + trackInfo.mediaLength);

					if ((this.pendingRequests.size() == 0)
							&& (this.activeRequests.size() == 0)
							&& (0 == this.playlist.getSliceCount())) {
						caption.finishClip();
						caption.stop();
						notifyListeners(13, data);
					}
				}
				switch (this.state) {
				case STATE_IDLE:
				case 4:
					scheduleNext(data);
				}
				break;
			}
			case 4:
				try {
					FileStore fs = (FileStore) data.get("fileutil");
					fs.close();
				} catch (Exception e) {
				}
				this.phase = 1;
				reportEvent("pstop", data);
				break;
			case 5:
				// The tick value is the media time. A completed-progress event is written when it
				// ends in 0 or 1 modulo 5: with times 10, 11 and 12 only the first two report.
				long currentRead = ((Long) result).longValue();
				data.put("mediatime", "" + currentRead);
				updateSliceInfo(data);
				long currMsRead = 0;
				currMsRead = currentRead % 5L;
				if ((0L == currMsRead) || (1L == currMsRead)) {
					reportEvent("pprog", data);
				}
				break;
			case 6: {
				try {
					FileStore fs = (FileStore) data.get("fileutil");
					fs.close();
				} catch (Exception e) {
				}
				// Phase 3 marks a failed playback. The failure is reported before handleFailure
				// resets or notifies.
				this.phase = 3;
				reportEvent("pfail", data);
				handleFailure(data, (Exception) result);
			}
				break;
			default:
				return;
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Each listener call is guarded on its own, so one failing listener does not stop the others.
	 */
	private void notifyListeners(int status, Object data) {
		try {
			for (int i = 0; i < this.listeners.size(); i++) {
				StreamEventListener listener = (StreamEventListener) this.listeners
						.elementAt(i);
				try {
					if (data != null) {
						data.hashCode();
					}
					listener.onEvent(status, data);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds a listener only once, and listeners are never removed.
	 */
	public final void setListener(StreamEventListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public final void onPause() {
		try {
			this.playlist.pause();
		} catch (Exception e) {
		}
	}

	public final void onResume() {
		try {
			this.playlist.play();
		} catch (Exception e) {
		}
	}

	/**
	 * Sends one "pstop" for the playing clip if playback had started. It then stops playback,
	 * drops pending clips and reads the current download before resetState empties the queue, and
	 * passes that download to listeners with status 2.
	 */
	public final void onBack() {
		ParamMap cur;
		if ((this.paused) && ((cur = ((MediaPlayer) this.services
				.lookup("MinezoPlayerIntf")).getMetadata()) != null)) {
			this.paused = false;
			reportEvent("pstop", cur);
		}
		try {
			this.playlist.stop();
		} catch (Exception e) {
		}
		this.pendingRequests.removeAllElements();
		ParamMap data = fetchNextFromQueue();
		resetState();
		notifyListeners(2, data);

		if (this.useCdn) {
			try {
				Keyed eventHistory = (Keyed) this.services
						.lookup("event-history");
				if (eventHistory.size()>0) {
					EventReporter store = (EventReporter) this.services
							.lookup("PingIntf");
					store.pingNow();
				}
			} catch (Exception e) {
			}
		}
	}

	public final boolean isStreaming() {
		return this.streaming;
	}

	private void deleteUrl(String url) {
		Utils utils = (Utils) this.services
				.lookup("UtilsIntf.class.getName()");
		try {
			if (url.startsWith("rms://")) {
				FileStore fileStore = utils.createRmsStore();
				fileStore.delete(url);

			} else if (url.startsWith("file://")) {
				FileStore fileStore = utils.createFileStore();
				fileStore.delete(url);
			}
		} catch (Exception e1) {
		}
	}

	public final void onFitScreen() {
		try {
			MediaPlayer player = (MediaPlayer) this.services
					.lookup("MinezoPlayerIntf");
			System.out.println("___ RES 8");
			player.layoutVideo();
		} catch (Exception e) {
		}
	}

	public final void onOriginalSize() {
		try {
			MediaPlayer player = (MediaPlayer) this.services
					.lookup("MinezoPlayerIntf");
			System.out.println("___ RES 9");
			player.layoutVideo();
		} catch (Exception e) {
		}
	}

	public final int getBandwidth() {
		return this.bitrateTable.getBandwidth();
	}

	public final int getBitrate(String mime) {
		return this.bitrateTable.getBitrate(mime);
	}

	public final void registerSource(Object value) {
		SessionManager man = SessionManager.getInstance();
		man.registerSource((XmlElement) value);
	}

	public final void selectSource(String value) {
		SessionManager man = SessionManager.getInstance();
		man.open(value);
	}

	/**
	 * Opens the path when no session item is current, and always sets it as the next item.
	 */
	public final void setPath(String path) {
		SessionManager man = SessionManager.getInstance();
		if(man.getCurrent() == null){
			man.open(path);
		}
		man.setNext(path);
	}

	public final StreamInfo getCurrentItem() {
		SessionManager man = SessionManager.getInstance();
		return man.getCurrent();
	}

	/**
	 * Promotes the session's next item to current when one exists.
	 */
	public final void reset() {
		SessionManager man = SessionManager.getInstance();
		StreamInfo item = man.getNext();
		if (item != null) {
			man.setCurrent(item);
		}
	}

	private ParamMap fetchNextFromQueue() {
		ParamMap data = null;
		try {
			data = this.queue.current();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Percent of the current download's bytes received, capped at 100. An offset of 40000 out of
	 * 160000 gives 25. Any missing field, no current track or a zero length returns -1.
	 */
	public final int getDownloadPercent() {
		long percent = -1L;
		try {
			ParamMap data = fetchNextFromQueue();
			long offset = Long.parseLong((String) data.get("offset"));
			long filelen = 0;
			if (data.containsKey("http.filelen")) {
				filelen = Long.parseLong((String) data.get("http.filelen"));
			} else {
				filelen = Long.parseLong((String) data.get("filelen"));
			}
			offset *= 100L;
			percent = offset / filelen;
			if (percent > 100L) {
				percent = 100L;
			}
		} catch (Exception e2) {
		}
		return (int) percent;
	}

	/**
	 * Returns the stored resume position for the clip's id, or 0 when there is none or the history
	 * could not be loaded.
	 */
	public final int getResumePosition(ClipData clip) {
		int result = 0;
		String item;
		try {
			item = this.history.get((String) clip.get("id"));
			result = Integer.parseInt(item);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Removes an event-history entry when CDN use is on. Without CDN use it removes the entry when
	 * nothing is streaming or the value contains a ".pfail", ".pstop" or ".pcomp" marker.
	 */
	public final void setPair(String key, String value) {
		try {
			PersistHash eventHistory = (Keyed) this.services
					.lookup("event-history");
			if (this.useCdn) {
				eventHistory.remove(key);
				return;
			}
			if ((!this.streaming)
					|| (value.indexOf(".pfail") != -1)
					|| (value.indexOf(".pstop") != -1)
					|| (value.indexOf(".pcomp") != -1)) {
				eventHistory.remove(key);
			}
		} catch (Exception e) {
		}
	}

	public final ParamMap getLastRequest() {
		return this.lastMessage;
	}

	/**
	 * The static accessors below take the manager as an argument so that code outside the instance
	 * can read or change its private fields.
	 */
	static BitrateConfig getBitrateTable(StreamManager manager) {
		return manager.bitrateTable;
	}

	static PlaylistControl getQueue(StreamManager manager) {
		return manager.queue;
	}

	static int getState(StreamManager manager) {
		return manager.state;
	}

	static void handleFailureFor(StreamManager manager, ParamMap data, Exception e) {
		manager.handleFailure(data, e);
	}

	static void retryWithBackoff(StreamManager manager, ParamMap data) {
		// The retry count becomes the request's "nretries" plus one, or 1 when absent: "2" becomes
		// 3. A non-numeric value throws out of this method. The chunk size is chosen by the same
		// rule as onTrackReady.
		manager.state = STATE_FETCHING;
		String retries = (String) data.get("nretries");
		manager.retryCount = 1;
		if (retries != null) {
			manager.retryCount = Integer.parseInt(retries);
			manager.retryCount++;
		}
		DirectControl transport = (DirectControl) ((DirectControl) manager.services
				.lookup(DirectControl.directKey)).create();
		transport.addEventListener(manager);
		Utils utils = (Utils) manager.services
				.lookup("UtilsIntf.class.getName()");
		manager.services.lookup("TransportFactoryIntf");
		if (utils.isBroadband()) {
			transport.setChunkSize(largeChunkSize);
		} else if ((utils.isMobileData()) && (!utils.isProxied())) {
			PersistHash store = (PersistHash) manager.services
					.lookup("PersistHashIntf");
			int chunkSize = StreamManager.chunkSize;
			try {
				chunkSize = Integer.parseInt(store.get("http_rdchunk"));
			} catch (Exception e) {
			}
			transport.setChunkSize(chunkSize);
		} else {
			transport.setChunkSize(largeChunkSize);
		}
		data.put("nretries", "" + manager.retryCount);
		transport.start2();
		// Restarts the transport and resumes the existing request, instead of queuing a new one as
		// onTrackReady does.
		transport.resume(data);
	}

	/**
	 * Drops the request from the queue, playback and transport, attaches msg to it and tells
	 * listeners with status 2. Only the playlist removeSlice call is unguarded, so its failure
	 * ends the method there.
	 */
	static void failWithMessage(StreamManager manager, ParamMap data, String msg) {
		try {
			manager.queue.removeTrack(data);
		} catch (Exception e) {
		}
		try {
			manager.playlist.stop();
		} catch (Exception e) {
		}
		manager.playlist.removeSlice(data);
		try {
			manager.releaseTransport(data);
		} catch (Exception e) {
		}
		data.put("msg", msg);
		manager.notifyListeners(2, data);
		manager.prepareCacheDir();
		manager.services.lookup("UiIntf.class.getName()");
	}

	/**
	 * Starts the playlist only while phase is 1. The phase moves to 2 even when start throws, so a
	 * failed start is not repeated, and the exception is rethrown unchecked.
	 */
	static void flushPlaylist(StreamManager manager) {
		try {
			if (1 == manager.phase) {
				manager.phase = 2;
				manager.playlist.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			manager.phase = 2;
			throw sneakyThrow(e);
		}
	}

	/**
	 * The second argument is ignored, and the state always becomes idle.
	 */
	static void setState(StreamManager manager, int ignored) {
		manager.state = STATE_IDLE;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original Throwable is thrown unchanged. The
		// RuntimeException return type lets callers write "throw sneakyThrow(e)" so that the path
		// visibly ends there.
		throw (T) thrown;
	}

}
