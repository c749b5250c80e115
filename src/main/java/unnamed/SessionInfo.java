package unnamed;

/**
 * Session state: a token, a listener, and an ordered set of ClipData items with a current index.
 * advance and rewindSession move through the items, and finish ends the session.
 */
public interface SessionInfo {
	String getToken();

	void setToken(String paramString);

	void setListener(StreamEventListener paramStreamStateListener);

	int getBandwidth();

	int getBitrate(String paramString);

	void setValue(Object paramObject);

	void setName(String paramString);

	void setPath(String paramString);

	void reset();

	StreamInfo getCurrentItem();

	ParamMap withItem(ParamMap paramHashtable);

	int getIndex();

	int indexOf2(ClipData paramClipData);

	void setPair(String paramString1, String paramString2);

	void setIndexFor(ClipData paramClipData, int paramInt);

	void insertAt(int paramInt1, ClipData paramClipData, int paramInt2);

	void removeItem(ClipData paramClipData);

	ParamMap getPrevious();

	ParamMap getNext();

	void advance();

	void rewindSession();

	boolean contains(ParamMap paramHashtable);

	void finish();

	boolean isFinished();
}
