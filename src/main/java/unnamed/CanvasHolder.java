package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Owns a Canvas and the views shown on it, with its own size and orientation.
 */
public interface CanvasHolder {
	void addView(ViewListener paramViewListener);

	void show();

	void hide();

	void removeView(ViewListener paramViewListener);

	Canvas getCanvas();

	int getWidth2();

	void repaint2();

	void start3();

	void stop();

	int getHeight2();

	int getOrientation();

	void clear();

	void setSize(int paramInt1, int paramInt2);
}
