package unnamed;

/**
 * Views added to a CanvasHolder get the player screen's pause, resume, back and size callbacks.
 */
public interface ViewListener {
	void onPause();

	void onResume();

	void onBack();

	void onFitScreen();

	void onOriginalSize();
}
