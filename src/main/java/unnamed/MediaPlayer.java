/*
 * Interface for a player that opens a url with a key and item parameters. It plays and stops,
 * reports state and metadata, controls volume, muting, full screen and video layout, and notifies
 * PlaybackListener objects.
 */
package unnamed;

public interface MediaPlayer {
	void addListener(PlaybackListener listener);

	void removeListener(PlaybackListener listener);

	void open(String url, String tsKey,
			ParamMap item) throws Exception;

	void stop() throws Exception;

	void play() throws Exception;

	boolean isPaused();

	void close();

	void setMuted(boolean muted);

	boolean setFullScreen(boolean fullScreen);

	void layoutVideo();

	int volumeUp();

	int volumeDown();

	void setVolumeSteps(int steps);

	boolean isStarted();

	ParamMap getMetadata();

	boolean isEnded();

	boolean isAudioOnly();
}
