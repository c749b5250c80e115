package unnamed;

/**
 * Playback callbacks. onProgress takes a boxed Long, so a null argument is possible.
 */
public interface PlaybackListener {
	void onEndOfMedia();

	void onStarted();

	void onClosed();

	void onError();

	void onPlayerStopped();

	void onLoadError(Object error);

	void onProgress(Long seconds);
}
