/*
 * Interface for slice playback: slices are added or removed, callbacks receive results, and
 * playback starts, pauses, plays, stops or is released.
 */
package unnamed;

public interface PlaybackControl extends Factory {
	void addSlice(ParamMap slice);

	void removeSlice(ParamMap slice);

	void clear();

	void start() throws Exception;

	void stop();

	void addCallback(ResultCallback callback);

	int getSliceCount();

	void release();

	void setAutoAdvance(boolean flag);

	boolean isPaused();

	void pause() throws Exception;

	void play() throws Exception;
}
