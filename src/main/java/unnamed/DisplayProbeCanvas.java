/*
 * Constructing this empty full-screen canvas records pointer support and the screen width and
 * height in UIManager; its paint draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class DisplayProbeCanvas extends Canvas {

    public DisplayProbeCanvas() {
        UIManager.setPointerSupported(super.hasPointerEvents());
        super.setFullScreenMode(true);
        UIManager.setScreenWidth(super.getWidth());
        UIManager.setScreenHeight(super.getHeight());
    }

    protected final void paint(Graphics g) {
    }
}
