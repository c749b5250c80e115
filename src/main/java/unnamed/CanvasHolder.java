/*
 * Interface for the player screen: it supplies the Canvas, screen and video-area sizes, view
 * registration, and loading, playing, stop and control calls.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public interface CanvasHolder {
	void addView(ViewListener view);

	void finishClip();

	void markPlaying();

	void removeView(ViewListener view);

	Canvas getCanvas();

	int getVideoAreaHeight();

	void makeCurrent();

	void showLoading();

	void stop();

	int getScreenHeight();

	int getScreenWidth();

	void revealControls();

	void setFrames(int index, int total);
}
