/*
 * Stand-in for the device's VideoControl of a video Player. It keeps what it is given and draws
 * nothing; the source size is that of a QCIF clip.
 */
package javax.microedition.media;

import javax.microedition.media.control.VideoControl;

final class StandInVideoControl implements VideoControl {
	int mode;
	Object canvas;
	int x;
	int y;
	int width = 176;
	int height = 144;
	boolean fullScreen;
	boolean visible;

	public Object initDisplayMode(int mode, Object arg) {
		this.mode = mode;
		this.canvas = arg;
		return null;
	}

	public void setDisplayLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setDisplaySize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setDisplayFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getSourceWidth() {
		return 176;
	}

	public int getSourceHeight() {
		return 144;
	}
}
