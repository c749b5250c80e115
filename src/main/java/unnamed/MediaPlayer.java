package unnamed;

/**
 * Player reached through the service registry. getMetadata may return null, and callers read its
 * "brate" entry.
 */
public interface MediaPlayer {
	void addListener(PlaybackListener listener);

	void removeListener(PlaybackListener listener);

	void open(String paramString1, String paramString2,
			ParamMap paramHashtable) throws Exception;

	void stop() throws Exception;

	void play() throws Exception;

	boolean isPlaying();

	void pause();

	void setMuted(boolean paramBoolean);

	boolean setRepeat(boolean paramBoolean);

	void resume();

	int getVolume();

	int getDuration();

	void seek(int paramInt);

	boolean isBuffering();

	ParamMap getMetadata();

	boolean isEnded();

	boolean isReady();
}
