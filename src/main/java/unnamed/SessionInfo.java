package unnamed;

/**
 * Session state: a storage mode, a listener, and a queue of ClipData items to stream, one
 * requested at a time. clearRequests empties the queue, restart starts its head again, and
 * clearStorage deletes the stored slices.
 */
public interface SessionInfo {
	String getStorageMode();

	void setStorageMode(String mode);

	void setListener(StreamEventListener paramStreamStateListener);

	int getBandwidth();

	int getBitrate(String paramString);

	void registerSource(Object xcodes);

	void selectSource(String id);

	void setPath(String paramString);

	void reset();

	StreamInfo getCurrentItem();

	ParamMap retry(ParamMap request);

	int getDownloadPercent();

	int getResumePosition(ClipData clip);

	void setPair(String paramString1, String paramString2);

	void enqueue(ClipData clip, int timeOffset);

	void insertAt(int paramInt1, ClipData paramClipData, int paramInt2);

	void removeItem(ClipData paramClipData);

	ParamMap startNextRequest();

	ParamMap getLastRequest();

	void clearRequests();

	void restart();

	boolean isRecoverable(ParamMap request);

	void clearStorage();

	boolean isStreaming();
}
