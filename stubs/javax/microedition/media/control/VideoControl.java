/*
 * Stand-in for the device's JSR-135 VideoControl, which MicroEmulator 2.0.4 does not have. Only the
 * members the player code calls, with their JSR-135 signatures.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;

	void setVisible(boolean visible);

	int getSourceWidth();

	int getSourceHeight();
}
