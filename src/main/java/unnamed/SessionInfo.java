package unnamed;

/**
 * Session state: a storage mode, a listener, and a queue of ClipData items to stream, one
 * requested at a time. clearRequests empties the queue, restart starts its head again, and
 * clearStorage deletes the stored slices.
 */
public interface SessionInfo {
	String getStorageMode();

	void setStorageMode(String mode);

	void setListener(StreamEventListener listener);

	int getBandwidth();

	int getBitrate(String mime);

	void registerSource(Object xcodes);

	void selectSource(String id);

	void setPath(String id);

	void reset();

	StreamInfo getCurrentItem();

	ParamMap retry(ParamMap request);

	int getDownloadPercent();

	int getResumePosition(ClipData clip);

	void setPair(String key, String value);

	void enqueue(ClipData clip, int timeOffset);

	void insertAt(int index, ClipData clip, int timeOffset);

	void removeItem(ClipData clip);

	ParamMap startNextRequest();

	ParamMap getLastRequest();

	void clearRequests();

	void restart();

	boolean isRecoverable(ParamMap request);

	void clearStorage();

	boolean isStreaming();
}
