/*
 * Interface for device and platform helpers: splitting strings, parsing urls, random numbers, time
 * formatting, platform, storage and network checks, bandwidth and ids. It also creates file,
 * memory and RMS stores, schedulers, timers and records.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface Utils {
	boolean splitInto(String text, String sep,
			Vector out);

	void parseUrl(String url, Hashtable out);

	int randomBetween(int lo, int hi);

	String getCacheDir();

	String formatTime(long ms);

	boolean isS60();

	boolean isS40();

	boolean hasFileConnection();

	boolean hasMemoryCard();

	FileStore createFileStore();

	FileStore createMemoryStore();

	FileStore createRmsStore();

	FileStore createFileStore(byte[] key);

	Scheduler createScheduler();

	PersistHash getPersistHash();

	RetryScheduler createTimer();

	long freeMemory();

	boolean supportsContentType(String kind, String format);

	String getPlatform();

	String getVersion();

	void storeUuid(String id);

	void setBandwidth(int bandwidth);

	int getBandwidth();

	Keyed createRecord(String name, int capacity);

	Capabilities probeStorage();

	String newRandomId();

	String newUniqueId();

	Dimensions getDimensions();

	boolean isBroadband();

	boolean isMobileData();

	boolean isProxied();

	void updateStatus();
}
