package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas of the list screens. It paints the current screen and turns the
 * device's key codes into the framework's: soft keys go to openOverlay/onBack when the screen
 * shows a label on that side, game actions become their negated values (UP -1, LEFT -2, RIGHT -5,
 * DOWN -6, FIRE -8), other keys pass as they are.
 */
final class AppCanvas extends Canvas {
	private boolean menuBarPress;

	AppCanvas() {
		setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		CanvasScreen cur = UIManager.getCurrentScreen();
		if (cur != null)
			cur.paint(g);
	}

	protected void keyPressed(int raw) {
		CanvasScreen cur = UIManager.getCurrentScreen();
		if (cur == null)
			return;
		if (raw == -6 || raw == -21 || raw == -7 || raw == -22) {
			softKey(cur, raw == -6 || raw == -21);
		} else {
			int ga = 0;
			try {
				ga = getGameAction(raw);
			} catch (Exception e) {
			}
			int code = raw;
			if (ga == UP || ga == DOWN || ga == LEFT || ga == RIGHT || ga == FIRE)
				code = -ga;
			cur.handleKey(code);
		}
		repaint();
	}

	protected void pointerPressed(int x, int y) {
		CanvasScreen cur = UIManager.getCurrentScreen();
		if (cur == null)
			return;
		int menuH = cur.getMenuHeight();
		menuBarPress = menuH > 0 && y >= getHeight() - menuH;
		if (menuBarPress) {
			softKey(cur, x < getWidth() / 2);
			repaint();
			return;
		}
		cur.onPointerPressed(x, y - cur.getTitleHeight());
	}

	/** A soft key without a label does nothing. */
	private static void softKey(CanvasScreen cur, boolean left) {
		if (left && cur.getLeftSoftKey() != null)
			cur.openOverlay();
		else if (!left && cur.getRightSoftKey() != null)
			cur.onBack();
	}

	protected void pointerDragged(int x, int y) {
		CanvasScreen cur = UIManager.getCurrentScreen();
		if (cur != null && !menuBarPress)
			cur.onPointerDragged(x, y - cur.getTitleHeight());
	}

	protected void pointerReleased(int x, int y) {
		CanvasScreen cur = UIManager.getCurrentScreen();
		if (cur != null && !menuBarPress)
			cur.onPointerReleased(x, y - cur.getTitleHeight());
		menuBarPress = false;
		repaint();
	}

	void refreshScreen() {
		repaint();
	}
}
