package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Shared helpers, looked up through ServiceRegistry by the stores and managers here.
 */
public interface Utils {
	/**
	 * Callers pass the text, then the separator, then the Vector that receives the pieces.
	 */
	boolean splitInto(String paramString1, String paramString2,
			Vector paramVector);

	void parseUrl(String paramString, Hashtable paramHashtable);

	int randomBetween(int paramInt1, int paramInt2);

	String getCacheDir();

	String formatTime(long paramLong);

	boolean isConnected();

	boolean isSupported();

	boolean isEnabled();

	boolean isReady();

	FileStore createPersistHash();

	FileStore createBuffer();

	FileStore createQueue();

	FileStore wrapBytes(byte[] paramArrayOfByte);

	Scheduler createScheduler();

	PersistHash getPersistHash();

	RetryScheduler createTimer();

	long now();

	/**
	 * Used to check the audio and video formats of a source before it may become current.
	 */
	boolean equalsIgnoreCase(String paramString1, String paramString2);

	String getPlatform();

	String getVersion();

	void logMessage(String paramString);

	void setBandwidth(int paramInt);

	int getBandwidth();

	Keyed createRecord(String paramString, int paramInt);

	Capabilities createRegistry();

	String getHost();

	String getPath();

	Dimensions getDimensions();

	boolean isBroadband();

	boolean isMobileData();

	boolean isProxied();

	void updateStatus();
}
