package unnamed;

/**
 * Built through Factory. Results come back through the ResultCallback listeners added to it.
 */
public interface PlaybackControl extends Factory {
	void setTrack(ParamMap paramHashtable);

	void removeSlice(ParamMap paramHashtable);

	void prepare();

	void start() throws Exception;

	void stop();

	void addCallback(ResultCallback paramResultCallback);

	int getSliceCount();

	void release();

	void setPaused(boolean paramBoolean);

	boolean isPaused();

	void skip() throws Exception;

	void rewind() throws Exception;
}
