package unnamed;

/**
 * Built through Factory. Results come back through the ResultCallback listeners added to it.
 */
public interface PlaybackControl extends Factory {
	void setTrack(ParamMap paramHashtable);

	void queue(ParamMap paramHashtable);

	void prepare();

	void start();

	void halt();

	void addCallback(ResultCallback paramResultCallback);

	int getState();

	void release();

	void setPaused(boolean paramBoolean);

	boolean isPaused();

	void skip();

	void rewind();
}
