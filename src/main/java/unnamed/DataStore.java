/*
 * Implements the Utils service, which open registers with PersistHashIntf named as a dependency.
 * The service hands out file-, memory- and record-store-backed FileStore objects, tickers,
 * watchdogs, ids and time strings. It also reports device and network checks read from system
 * properties. The memory table, the ticker list, the Random and the id counter are static, so
 * every instance and every MemoryStore share them. The entry and mimeType helpers serve both inner
 * stores, and the installation id lives in the PersistHash found through ServiceRegistry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The Utils service: stores for mem://, rms:// and file://, timers, ids, device checks. Registers
 * itself as "UtilsIntf.class.getName()".
 */
public final class DataStore implements Utils {
	/**
	 * Maps each entry name to its ByteArrayOutputStream. Hashtable methods each lock the table,
	 * and MemoryStore takes that same lock only where a check and a put must act together.
	 */
	private static final Hashtable memory = new Hashtable();
	/**
	 * Holds every ticker createTimer returned so cancelTimers can reach it. Nothing here removes
	 * entries, and a cancelled ticker can still be scheduled again.
	 */
	private static final Vector timers = new Vector();
	private static final Random random = new Random();
	/**
	 * Suffix for newUniqueId, advanced only through the synchronized nextCount.
	 */
	private static int counter;
	/**
	 * Each DataStore instance has its own sizer, handed out by getDimensions.
	 */
	private final Dimensions dimensions = new Sizer();
	/**
	 * Written by setBandwidth and read by getBandwidth; nothing else here reads it.
	 */
	private int bandwidth;

	public void open() {
		ServiceRegistry.getInstance().register("UtilsIntf.class.getName()", this, new String[] { "PersistHashIntf" });
	}

	/**
	 * Cancels every ticker createTimer handed out.
	 */
	static void cancelTimers() {
		// Locking the vector stops createTimer's addElement, which takes the same lock, from
		// adding while the loop walks it.
		synchronized (timers) {
			for (int i = 0; i < timers.size(); i++) {
				((RetryScheduler) timers.elementAt(i)).cancel();
			}
		}
	}

	/**
	 * MIME type by file extension, null when unknown.
	 */
	static String mimeType(String path) {
		// With no dot lastIndexOf gives -1, so the whole lowercased path becomes the extension;
		// "clip.MP4" gives "mp4" and so video/mp4.
		String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
		String[] types = { "3gp", "video/3gpp", "egp", "video/3gpp", "mp4", "video/mp4", "amr", "audio/amr",
				"aac", "audio/aac", "mp3", "audio/mpeg", "jpg", "image/jpeg", "png", "image/png", "xml", "text/xml" };
		// The table holds extension, type pairs, hence the step of two.
		for (int i = 0; i < types.length; i += 2) {
			if (types[i].equals(ext)) {
				return types[i + 1];
			}
		}
		return null;
	}

	/**
	 * The entry name: the path without its scheme and leading slashes.
	 */
	static String entry(String path) {
		int i = path.lastIndexOf(':');
		if (i >= 0 && path.startsWith("//", i + 1)) {
			path = path.substring(i + 3);
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	private static String property(String name) {
		return System.getProperty(name);
	}

	/**
	 * Always reports success; the pieces are appended to out.
	 */
	public boolean splitInto(String text, String sep, Vector out) {
		StringUtil.split(text, sep, out);
		return true;
	}

	/**
	 * Puts "scheme", "host", "port" (when given) and "path" of an absolute URL.
	 */
	public void parseUrl(String url, Hashtable out) {
		int s = url.indexOf("://");
		if (s < 0) {
			return;
		}
		out.put("scheme", url.substring(0, s));
		int p = url.indexOf('/', s + 3);
		String host = p < 0 ? url.substring(s + 3) : url.substring(s + 3, p);
		int c = host.indexOf(':');
		if (c >= 0) {
			out.put("port", host.substring(c + 1));
			host = host.substring(0, c);
		}
		out.put("host", host);
		out.put("path", p < 0 ? "/" : url.substring(p));
	}

	public int randomBetween(int lo, int hi) {
		// hi is exclusive; when hi <= lo, Random.nextInt throws IllegalArgumentException.
		return lo + random.nextInt(hi - lo);
	}

	/**
	 * Cache folder on the memory card (or first root): no scheme, ends in "/".
	 */
	public String getCacheDir() {
		return StorageManager.getInstance().getRootPath(true) + "cache/";
	}

	/**
	 * "M:SS.mmm", or "H:MM:SS.mmm" from one hour.
	 */
	public String formatTime(long ms) {
		// Worked example: 3723004 ms gives s 3723 and m 2, so "1:02:03.004". Below an hour the
		// minutes are s / 60 unpadded, so 65000 ms gives "1:05.000".
		long s = ms / 1000;
		long m = (s / 60) % 60;
		StringBuffer sb = new StringBuffer();
		if (s >= 3600) {
			sb.append(s / 3600).append(m < 10 ? ":0" : ":");
		}
		sb.append(s >= 3600 ? m : s / 60).append(s % 60 < 10 ? ":0" : ":").append(s % 60);
		// Milliseconds are zero-padded to three digits.
		long milli = ms % 1000;
		return sb.append(milli < 10 ? ".00" : milli < 100 ? ".0" : ".").append(milli).toString();
	}

	/**
	 * S60 device.
	 */
	public boolean isS60() {
		String p = getPlatform();
		return p != null && (p.indexOf("S60") >= 0 || p.indexOf("Series60") >= 0);
	}

	/**
	 * S40 device: a Nokia that is not S60.
	 */
	public boolean isS40() {
		String p = getPlatform();
		// Because S60 is checked, a Nokia that reports S60 is never S40.
		return p != null && p.startsWith("Nokia") && !isS60();
	}

	/**
	 * JSR-75 present.
	 */
	public boolean hasFileConnection() {
		return property("microedition.io.file.FileConnection.version") != null;
	}

	public boolean hasMemoryCard() {
		return StorageManager.getInstance().hasMemoryCard();
	}

	public FileStore createFileStore() {
		return new LocalFile(null);
	}

	public FileStore createMemoryStore() {
		return new MemoryStore();
	}

	public FileStore createRmsStore() {
		return new RmsStore();
	}

	public FileStore createFileStore(byte[] key) {
		return new LocalFile(key);
	}

	public Scheduler createScheduler() {
		return new Watchdog();
	}

	public PersistHash getPersistHash() {
		return (PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");
	}

	public RetryScheduler createTimer() {
		// Each ticker is recorded before it is returned so cancelTimers can stop it.
		RetryScheduler ticker = new Ticker();
		timers.addElement(ticker);
		return ticker;
	}

	/**
	 * Free memory, reported as "freemem".
	 */
	public long freeMemory() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * True when format is empty, the device lists no content types, or it lists kind/format.
	 */
	public boolean supportsContentType(String kind, String format) {
		if (format == null || format.length() == 0) {
			return true;
		}
		String[] names = ((ProfileInfo) ServiceRegistry.getInstance().lookup("PropertiesIntf")).getContentTypes();
		// A device that lists no content types is taken to play any format.
		if (names == null || names.length == 0) {
			return true;
		}
		// Matched case-insensitively as "kind/format": ("video", "MP4") matches "video/mp4".
		String type = (kind + "/" + format).toLowerCase();
		for (int i = 0; i < names.length; i++) {
			if (type.equals(names[i].toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public String getPlatform() {
		return property("microedition.platform");
	}

	/**
	 * The installation id, null before the first appsync.
	 */
	public String getVersion() {
		return getPersistHash().get("uuid");
	}

	public void storeUuid(String id) {
		// putIfAbsent keeps the first id stored; later calls with another id change nothing.
		getPersistHash().putIfAbsent("uuid", id);
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public int getBandwidth() {
		return this.bandwidth;
	}

	public Keyed createRecord(String name, int capacity) {
		EventHistory history = new EventHistory(capacity);
		history.setName(name);
		return history;
	}

	public Capabilities probeStorage() {
		// The final copies let the anonymous Capabilities capture the results, so its answers are
		// fixed when the probe ran.
		final boolean valid = hasFileConnection();
		boolean ready = false;
		boolean active = false;
		if (valid) {
			FileConnection fc = null;
			try {
				// Writability of the root stands for the card check. If open fails, fc stays null,
				// and the inner catch swallows the NullPointerException from close.
				fc = (FileConnection) Connector.open("file:///" + StorageManager.getInstance().getRootPath(true));
				ready = fc.canWrite();
			} catch (Throwable e) {
			} finally {
				try {
					fc.close();
				} catch (Exception e) {
				}
			}
		}
		try {
			// Creating and closing this store shows whether the record store works; the store is
			// left in place afterwards.
			RecordStore.openRecordStore("jigseehash", true).closeRecordStore();
			active = true;
		} catch (Exception e) {
		}
		final boolean r = ready;
		final boolean a = active;
		return new Capabilities() {
			public boolean hasFileConnection() {
				return valid;
			}

			public boolean isCardWritable() {
				return r;
			}

			public boolean hasRecordStore() {
				return a;
			}
		};
	}

	/**
	 * New random id of 16 hex characters.
	 */
	public String newRandomId() {
		StringBuffer sb = new StringBuffer();
		// Sixteen draws of one hex digit each give 64 random bits.
		for (int i = 0; i < 16; i++) {
			sb.append("0123456789abcdef".charAt(random.nextInt(16)));
		}
		return sb.toString();
	}

	/**
	 * New unique id "<millis>-<counter>".
	 */
	public String newUniqueId() {
		// The counter separates ids made in the same millisecond; past Integer.MAX_VALUE it wraps
		// to negative values.
		return System.currentTimeMillis() + "-" + nextCount();
	}

	private static synchronized int nextCount() {
		return counter++;
	}

	public Dimensions getDimensions() {
		return this.dimensions;
	}

	/**
	 * WLAN or Bluetooth PAN bearer.
	 */
	public boolean isBroadband() {
		String bearer = property("com.nokia.network.access");
		return "wlan".equals(bearer) || "bt_pan".equals(bearer);
	}

	/**
	 * Packet or circuit data bearer, or none named.
	 */
	public boolean isMobileData() {
		String bearer = property("com.nokia.network.access");
		// A missing bearer property counts as mobile data here but not as broadband in
		// isBroadband.
		return bearer == null || "pd".equals(bearer) || "csd".equals(bearer);
	}

	public boolean isProxied() {
		return property("http.proxyHost") != null;
	}

	/**
	 * Repaints the player screen when it is registered.
	 */
	public void updateStatus() {
		// Looked up on each call, so nothing is repainted before the player screen registers.
		CanvasHolder screen = (CanvasHolder) ServiceRegistry.getInstance().lookup("MinezoPlayerScreenIntf");
		if (screen != null) {
			screen.getCanvas().repaint();
		}
	}

	/**
	 * The shared stream sizer: width = bytes asked per open (the level), height = read buffer size,
	 * x = last speed.
	 */
	static final class Sizer implements Dimensions {
		private int width = 81920;
		private int height = 8192;
		private int x;
		private int y;
		private Object value;

		/**
		 * Restores the starting 81920-byte level and 8192-byte buffer and clears x and y; value
		 * keeps whatever was last set.
		 */
		public synchronized void reset() {
			this.width = 81920;
			this.height = 8192;
			this.x = 0;
			this.y = 0;
		}

		/**
		 * Unlike setHeight, any width is accepted, zero and negative included.
		 */
		public void setWidth(int width) {
			this.width = width;
		}

		/**
		 * Values <= 0 are ignored: a 0 read size would make the download loop read nothing forever.
		 */
		public void setHeight(int height) {
			if (height > 0) {
				this.height = height;
			}
		}

		public int getWidth() {
			return this.width;
		}

		public int getHeight() {
			return this.height;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	/**
	 * Periodic ticker on java.util.Timer; ticks stop once BackgroundTasks.stopRequested is set.
	 */
	static final class Ticker implements RetryScheduler {
		/**
		 * Called on the timer thread with the data passed to the last restart, null before any.
		 */
		private RetryListener listener;
		private Object data;
		/**
		 * Defaults of one second that restart uses until schedule sets others.
		 */
		private long delay = 1000L;
		private long period = 1000L;
		private Timer timer;

		public void setListener(RetryListener listener) {
			this.listener = listener;
		}

		/**
		 * Cancelling first means one ticker never runs two Timer threads. java.util.Timer rejects
		 * a negative delay or a period that isn't above zero.
		 */
		public synchronized void schedule(long delay, long period) {
			cancel();
			this.delay = delay;
			this.period = period;
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				public void run() {
					// Checked on every tick, so setting the flag stops each ticker at its next
					// tick without a call to cancel.
					if (BackgroundTasks.stopRequested) {
						Ticker.this.cancel();
					} else if (Ticker.this.listener != null) {
						Ticker.this.listener.onRetry(Ticker.this.data);
					}
				}
			}, delay, period);
		}

		/**
		 * Stores the payload, then reschedules with the last delay and period, so the countdown
		 * starts over.
		 */
		public void restart(Object data) {
			this.data = data;
			schedule(this.delay, this.period);
		}

		public synchronized void cancel() {
			if (this.timer != null) {
				// Clearing the field makes isRunning report false and lets schedule start a new
				// Timer.
				this.timer.cancel();
				this.timer = null;
			}
		}

		public synchronized boolean isRunning() {
			return this.timer != null;
		}
	}

	/**
	 * One-shot watchdog: the observer is called once, when the delay passes without a new delay.
	 */
	static final class Watchdog implements Scheduler {
		private TransferObserver observer;
		private Object data;
		private long interval;
		private Timer timer;

		/**
		 * Stores the target and payload and arms the timer; the delay is also kept as the interval
		 * that start and resumeAll reuse.
		 */
		public synchronized void scheduleTask(TransferObserver observer, long delay, Object data) {
			this.observer = observer;
			this.data = data;
			this.interval = delay;
			delay(delay);
		}

		public void start() {
			delay(this.interval);
		}

		/**
		 * Only cancels the timer; observer, data and interval stay, so resumeAll can re-arm.
		 */
		public void pauseAll() {
			cancelAll();
		}

		public void resumeAll() {
			delay(this.interval);
		}

		/**
		 * Moves the deadline to ms from now.
		 */
		public synchronized void delay(long ms) {
			// Cancelling first moves the deadline on each call, so regular calls act as a
			// heartbeat. Without an observer the call only cancels.
			cancelAll();
			if (this.observer == null) {
				return;
			}
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				public void run() {
					TransferObserver o;
					Object d;
					// Observer and data are read and the timer cleared under the lock. The
					// callback then runs outside it, so callers of delay or cancelAll aren't
					// blocked while it works. Each arming fires at most once.
					synchronized (Watchdog.this) {
						o = Watchdog.this.observer;
						d = Watchdog.this.data;
						Watchdog.this.cancelAll();
					}
					o.onWatchdogTimeout(d);
				}
			}, ms);
		}

		public synchronized void cancelAll() {
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
		}

		/**
		 * Affects only the next start or resumeAll, not a deadline already set.
		 */
		public void setInterval(long ms) {
			this.interval = ms;
		}
	}

	/**
	 * mem:// store: entries in one process-wide table. Output appends to the selected entry.
	 */
	static final class MemoryStore implements FileStore {
		/**
		 * Path from the last selectOutput or selectInput; each instance has its own, while the
		 * contents are shared through memory.
		 */
		private String selected;

		private static ByteArrayOutputStream get(String path) {
			return (ByteArrayOutputStream) memory.get(entry(path));
		}

		public boolean exists(String path) {
			return get(path) != null;
		}

		public void createEmpty(String path) {
			// Replaces any existing entry, so calling it on a stored path empties it.
			memory.put(entry(path), new ByteArrayOutputStream());
		}

		public synchronized void selectOutput(String path) {
			// The check and the create run under the table lock, so two stores selecting the same
			// new path end up with one buffer.
			synchronized (memory) {
				if (get(path) == null) {
					createEmpty(path);
				}
			}
			this.selected = path;
		}

		public void selectInput(String path, boolean readOnly) {
			// Only records the path; openInput checks whether it exists.
			this.selected = path;
		}

		public OutputStream openOutput() {
			// The buffer is captured now, so selectOutput must come first. Later writes still go
			// to this buffer even if the entry is deleted or replaced.
			final ByteArrayOutputStream target = get(this.selected);
			return new OutputStream() {
				public void write(int b) {
					// Writes lock the buffer so readers copying it see whole writes only.
					synchronized (target) {
						target.write(b);
					}
				}

				public void write(byte[] b, int off, int len) {
					synchronized (target) {
						target.write(b, off, len);
					}
				}
			};
		}

		public InputStream openInput() {
			ByteArrayOutputStream content = this.selected == null ? null : get(this.selected);
			if (content == null) {
				return null;
			}
			synchronized (content) {
				// A snapshot copy; bytes written after this call don't reach the returned stream.
				return new ByteArrayInputStream(content.toByteArray());
			}
		}

		public byte[] readBytes(String path) {
			ByteArrayOutputStream content = get(path);
			if (content == null) {
				// Unlike openInput, which returns null, and length, which returns 0, a missing
				// entry here throws.
				throw new RuntimeException("not found: " + path);
			}
			synchronized (content) {
				return content.toByteArray();
			}
		}

		public String readString(String path) {
			// Decoded with the platform default charset.
			return new String(readBytes(path));
		}

		public String getMimeType(String path) {
			return mimeType(path);
		}

		public long length(String path) {
			ByteArrayOutputStream content = get(path);
			return content == null ? 0L : content.size();
		}

		public Vector list(String path) {
			Vector out = new Vector();
			String prefix = entry(path);
			for (Enumeration e = memory.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				// A plain prefix match on entry names, so "a" also matches "ab" and "a/x".
				if (name.startsWith(prefix)) {
					out.addElement("mem:///" + name);
				}
			}
			return out;
		}

		public void delete(String path) {
			memory.remove(entry(path));
		}

		public void close() {
		}
	}

	/**
	 * rms:// store: one record store per entry. Output adds a record on flush or close; input
	 * joins the records.
	 */
	static final class RmsStore implements FileStore {
		private String selected;

		/**
		 * Record store name: the path without scheme and slashes; names over 32 characters become
		 * a prefix and a hash of the whole name.
		 */
		static String storeName(String path) {
			StringBuffer sb = new StringBuffer();
			String e = entry(path);
			for (int i = 0; i < e.length(); i++) {
				if (e.charAt(i) != '/') {
					sb.append(e.charAt(i));
				}
			}
			String name = sb.toString();
			// MIDP limits record store names to 32 characters. The prefix keeps 31 minus the hash
			// length, then adds "~" and the base-36 hash, so the result is exactly 32.
			if (name.length() > 32) {
				String hash = Integer.toString(name.hashCode() & 0x7fffffff, 36);
				name = name.substring(0, 31 - hash.length()) + "~" + hash;
			}
			return name;
		}

		private static RecordStore open(String path, boolean create) throws Exception {
			return RecordStore.openRecordStore(storeName(path), create);
		}

		private static void close(RecordStore rs) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}

		public boolean exists(String path) {
			String name = storeName(path);
			String[] names = RecordStore.listRecordStores();
			// listRecordStores returns null when the suite has no stores.
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].equals(name)) {
					return true;
				}
			}
			return false;
		}

		public void createEmpty(String path) {
			// Deleting first makes this empty an existing store.
			delete(path);
			try {
				close(open(path, true));
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}

		public void selectOutput(String path) {
			try {
				// Creates the store if missing but keeps its records, so new output is appended
				// after them.
				close(open(path, true));
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
			this.selected = path;
		}

		public void selectInput(String path, boolean readOnly) {
			this.selected = path;
		}

		public OutputStream openOutput() {
			final String path = this.selected;
			return new ByteArrayOutputStream() {
				public synchronized void flush() throws IOException {
					// An empty buffer adds nothing, so repeated flushes create no empty records.
					if (size() == 0) {
						return;
					}
					RecordStore rs = null;
					try {
						rs = open(path, true);
						// Each non-empty flush becomes one record. reset runs only after addRecord
						// succeeds, so a failed flush keeps its bytes for the next try.
						rs.addRecord(toByteArray(), 0, size());
						reset();
					} catch (Exception e) {
						throw new IOException(e.toString());
					} finally {
						if (rs != null) {
							RmsStore.close(rs);
						}
					}
				}

				public void close() throws IOException {
					// Close only flushes; the stream still accepts writes afterwards.
					flush();
				}
			};
		}

		public InputStream openInput() {
			try {
				// Null when nothing is selected, the store is missing or reading fails.
				return this.selected == null || !exists(this.selected) ? null
						: new ByteArrayInputStream(readBytes(this.selected));
			} catch (Exception e) {
				return null;
			}
		}

		public byte[] readBytes(String path) {
			RecordStore rs = null;
			try {
				rs = open(path, false);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// MIDP leaves enumeration order undefined, so ids are collected and sorted
				// ascending to rejoin records in the order they were added.
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int[] ids = new int[re.numRecords()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = re.nextRecordId();
				}
				re.destroy();
				sort(ids);
				for (int i = 0; i < ids.length; i++) {
					byte[] rec = rs.getRecord(ids[i]);
					// getRecord returns null for a record with no data; such records add nothing.
					if (rec != null) {
						out.write(rec, 0, rec.length);
					}
				}
				return out.toByteArray();
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			} finally {
				if (rs != null) {
					close(rs);
				}
			}
		}

		/**
		 * In-place insertion sort into ascending order.
		 */
		private static void sort(int[] ids) {
			for (int i = 1; i < ids.length; i++) {
				for (int j = i; j > 0 && ids[j - 1] > ids[j]; j--) {
					int t = ids[j];
					ids[j] = ids[j - 1];
					ids[j - 1] = t;
				}
			}
		}

		public String readString(String path) {
			return new String(readBytes(path));
		}

		public String getMimeType(String path) {
			return mimeType(path);
		}

		public long length(String path) {
			RecordStore rs = null;
			try {
				rs = open(path, false);
				// Sums the sizes of the records that readBytes would join; a missing store or any
				// error gives 0.
				long total = 0;
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					total += rs.getRecordSize(re.nextRecordId());
				}
				re.destroy();
				return total;
			} catch (Exception e) {
				return 0L;
			} finally {
				if (rs != null) {
					close(rs);
				}
			}
		}

		public Vector list(String path) {
			Vector out = new Vector();
			String prefix = storeName(path);
			String[] names = RecordStore.listRecordStores();
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].startsWith(prefix)) {
					out.addElement("rms:///" + names[i]);
				}
			}
			return out;
		}

		public void delete(String path) {
			try {
				// Failures, a missing store among them, are ignored.
				RecordStore.deleteRecordStore(storeName(path));
			} catch (Exception e) {
			}
		}

		public void close() {
		}
	}
}
