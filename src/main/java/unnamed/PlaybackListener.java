package unnamed;

/**
 * Playback callbacks. onPosition takes a boxed Long, so a null argument is possible.
 */
public interface PlaybackListener {
	void onStart();

	void onStop();

	void onPause();

	void onResume();

	void onEnd();

	void onEvent(Object paramObject);

	void onPosition(Long paramLong);
}
