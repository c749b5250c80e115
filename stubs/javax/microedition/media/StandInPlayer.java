/*
 * Stand-in for the device's video Player (MicroEmulator 2.0.4 plays no video). It shows nothing:
 * it keeps the JSR-135 states, a media clock that runs while started and ends at the duration
 * read from the clip's ISO/3GPP moov/mvhd box, the player events, a VideoControl and a
 * VolumeControl.
 */
package javax.microedition.media;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

final class StandInPlayer implements Player, VolumeControl, Runnable {
	private final String type;
	private InputStream stream;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private long duration;
	private long mediaTime;
	private long startedAt;
	private int run;
	private int level = 100;
	private boolean muted;
	private StandInVideoControl video;

	StandInPlayer(InputStream stream, String type) {
		this.stream = stream;
		this.type = type;
		if (type.startsWith("video/")) {
			this.video = new StandInVideoControl();
		}
	}

	public synchronized void realize() throws MediaException {
		check();
		if (this.state == UNREALIZED) {
			try {
				this.duration = readDuration(new DataInputStream(this.stream));
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
			this.stream = null;
			this.state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (this.state == REALIZED) {
			this.state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		Long time;
		synchronized (this) {
			prefetch();
			if (this.state == STARTED) {
				return;
			}
			this.state = STARTED;
			this.startedAt = System.currentTimeMillis();
			this.run++;
			time = new Long(this.mediaTime);
			Thread clock = new Thread(this);
			clock.setDaemon(true);
			clock.start();
		}
		send(PlayerListener.STARTED, time);
	}

	public void stop() throws MediaException {
		Long time;
		synchronized (this) {
			check();
			if (this.state != STARTED) {
				return;
			}
			this.mediaTime = getMediaTime();
			this.state = PREFETCHED;
			time = new Long(this.mediaTime);
		}
		send(PlayerListener.STOPPED, time);
	}

	public void deallocate() {
		try {
			stop();
		} catch (MediaException e) {
		}
		synchronized (this) {
			if (this.state == PREFETCHED) {
				this.state = REALIZED;
			}
		}
	}

	public void close() {
		synchronized (this) {
			if (this.state == CLOSED) {
				return;
			}
			this.state = CLOSED;
			this.run++;
		}
		send(PlayerListener.CLOSED, null);
	}

	/**
	 * The clock: waits while started and ends the media when its time reaches the duration.
	 */
	public void run() {
		int myRun;
		synchronized (this) {
			myRun = this.run;
		}
		while (true) {
			long left;
			synchronized (this) {
				if (this.state != STARTED || this.run != myRun) {
					return;
				}
				left = this.duration - getMediaTime();
				if (left <= 0) {
					this.mediaTime = this.duration;
					this.state = PREFETCHED;
				}
			}
			if (left <= 0) {
				send(PlayerListener.END_OF_MEDIA, new Long(this.duration));
				return;
			}
			try {
				Thread.sleep(Math.min(left / 1000 + 1, 100));
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		check();
		if (this.state == UNREALIZED) {
			throw new IllegalStateException("Player is unrealized");
		}
		this.mediaTime = Math.max(0, Math.min(now, this.duration));
		this.startedAt = System.currentTimeMillis();
		return this.mediaTime;
	}

	/**
	 * Microseconds; the clock runs only while started.
	 */
	public synchronized long getMediaTime() {
		if (this.state != STARTED) {
			return this.mediaTime;
		}
		long time = this.mediaTime + (System.currentTimeMillis() - this.startedAt) * 1000;
		return Math.min(time, this.duration);
	}

	public synchronized int getState() {
		return this.state;
	}

	/**
	 * Once closed, a JSR-135 player throws IllegalStateException from getDuration, getMediaTime
	 * and most other methods; here these getters keep answering.
	 */
	public synchronized long getDuration() {
		return this.state == UNREALIZED ? TIME_UNKNOWN : this.duration;
	}

	public String getContentType() {
		return this.type;
	}

	/**
	 * The count is ignored here, so the clip always ends after one pass; a JSR-135 player repeats
	 * it, loops without end on -1 and rejects 0 with IllegalArgumentException.
	 */
	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null && !this.listeners.contains(listener)) {
			this.listeners.addElement(listener);
		}
	}

	public void removePlayerListener(PlayerListener listener) {
		this.listeners.removeElement(listener);
	}

	public Control[] getControls() {
		if (this.video == null) {
			return new Control[] { this };
		}
		return new Control[] { this, this.video };
	}

	/**
	 * Names are matched by suffix only, and a null name throws NullPointerException here, where
	 * JSR-135 specifies IllegalArgumentException.
	 */
	public Control getControl(String name) {
		if (name.endsWith("VolumeControl")) {
			return this;
		}
		if (name.endsWith("VideoControl")) {
			return this.video;
		}
		return null;
	}

	/**
	 * Level and mute are only stored: nothing is heard and no VOLUME_CHANGED event reaches the
	 * listeners, unlike a JSR-135 player, which sends one when they change.
	 */
	public synchronized int setLevel(int value) {
		this.level = Math.max(0, Math.min(value, 100));
		return this.level;
	}

	public synchronized int getLevel() {
		return this.level;
	}

	public synchronized void setMute(boolean mute) {
		this.muted = mute;
	}

	public synchronized boolean isMuted() {
		return this.muted;
	}

	private void check() {
		if (this.state == CLOSED) {
			throw new IllegalStateException("Player is closed");
		}
	}

	private void send(String event, Object data) {
		Vector copy;
		synchronized (this.listeners) {
			copy = new Vector();
			for (int i = 0; i < this.listeners.size(); i++) {
				copy.addElement(this.listeners.elementAt(i));
			}
		}
		for (int i = 0; i < copy.size(); i++) {
			((PlayerListener) copy.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	/**
	 * Duration in microseconds from moov/mvhd (duration / timescale); 0 when there is none.
	 * Boxes other than moov are skipped unread.
	 */
	static long readDuration(DataInputStream in) throws IOException {
		while (true) {
			long size;
			int boxType;
			try {
				size = in.readInt() & 0xFFFFFFFFL;
				boxType = in.readInt();
			} catch (java.io.EOFException e) {
				return 0;
			}
			long header = 8;
			if (size == 1) {
				size = in.readLong();
				header = 16;
			}
			if (boxType == 0x6D6F6F76) { // moov
				return size == 0 ? readMvhd(in, Long.MAX_VALUE) : readMvhd(in, size - header);
			}
			if (size == 0) {
				return 0;
			}
			skip(in, size - header);
		}
	}

	private static long readMvhd(DataInputStream in, long length) throws IOException {
		long pos = 0;
		while (pos + 8 <= length) {
			long size = in.readInt() & 0xFFFFFFFFL;
			int boxType = in.readInt();
			if (boxType == 0x6D766864) { // mvhd
				int version = in.readUnsignedByte();
				skip(in, 3 + (version == 1 ? 16 : 8));
				long timescale = in.readInt() & 0xFFFFFFFFL;
				long units = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
				return timescale == 0 ? 0 : units * 1000000L / timescale;
			}
			if (size < 8) {
				return 0;
			}
			skip(in, size - 8);
			pos += size;
		}
		return 0;
	}

	private static void skip(DataInputStream in, long n) throws IOException {
		while (n > 0) {
			long skipped = in.skip(n);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new java.io.EOFException();
				}
				skipped = 1;
			}
			n -= skipped;
		}
	}
}
