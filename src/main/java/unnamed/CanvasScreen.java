package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every list screen: title, soft-key labels and geometry. The one AppCanvas paints the
 * current screen and passes it the keys and pointer events.
 */
public abstract class CanvasScreen {
	protected SelectionListener listener;
	/** Read by ItemListScreen: swipes are allowed. */
	protected boolean swipeEnabled = true;
	private String title;
	private String leftSoftKey;
	private String rightSoftKey;

	public void show() {
		UIManager.setScreen(this, UIManager.getCanvas());
	}

	/** Screens that release their caches override this and end in super.onShow(). */
	public void onShow() {
		show();
	}

	public void onEnter() {
	}

	/** Runs on the outgoing screen; must not touch the display. */
	public void hide() {
	}

	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	public void setSoftKeys(String left, String right) {
		this.leftSoftKey = left;
		this.rightSoftKey = right;
		repaint();
	}

	public String getLeftSoftKey() {
		return leftSoftKey;
	}

	public String getRightSoftKey() {
		return rightSoftKey;
	}

	/** Left soft key. */
	protected void openOverlay() {
	}

	/** Right soft key. */
	protected void onBack() {
	}

	protected void handleKey(int keyCode) {
	}

	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerDragged(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

	protected abstract void paintItems(Graphics g);

	protected void paintBackground(Graphics g) {
		UIManager.getRenderer().fillBackground(g);
	}

	final int getTitleHeight() {
		return title != null ? UIManager.getRenderer().getHeaderHeight() : 0;
	}

	final int getMenuHeight() {
		return (leftSoftKey != null || rightSoftKey != null) ? UIManager.getRenderer().getMenuItemHeight() : 0;
	}

	/** Title bar, then the content translated below it and clipped to the view, then the menu bar. */
	void paint(Graphics g) {
		ThemeConfig theme = UIManager.getRenderer();
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		int w = getWidth();
		int top = getTitleHeight();
		if (title != null) {
			g.clipRect(0, 0, w, top);
			theme.drawTitleBar(g, title, w, top);
			g.setClip(cx, cy, cw, ch);
		}
		g.clipRect(0, top, w, getViewHeight());
		g.translate(0, top);
		paintBackground(g);
		paintItems(g);
		g.translate(0, -top);
		g.setClip(cx, cy, cw, ch);
		int menuH = getMenuHeight();
		if (menuH > 0) {
			int y = getHeight() - menuH;
			g.clipRect(0, y, w, menuH);
			g.translate(0, y);
			theme.drawMenuBar(g, leftSoftKey == null ? "" : leftSoftKey, false,
					rightSoftKey == null ? "" : rightSoftKey, false, w, menuH);
			g.translate(0, -y);
			g.setClip(cx, cy, cw, ch);
		}
	}

	public int getWidth() {
		return UIManager.getScreenWidth();
	}

	public int getHeight() {
		return UIManager.getScreenHeight();
	}

	public int getContentWidth() {
		return getWidth();
	}

	public int getViewHeight() {
		return getHeight() - getTitleHeight() - getMenuHeight();
	}

	public void repaint() {
		if (UIManager.getCurrentScreen() == this && UIManager.getCanvas() != null)
			UIManager.getCanvas().repaint();
	}

	/** A content rectangle; shifted below the title bar. */
	public void repaintRegion(int x, int y, int w, int h) {
		if (UIManager.getCurrentScreen() == this && UIManager.getCanvas() != null)
			UIManager.getCanvas().repaint(x, y + getTitleHeight(), w, h);
	}

	public static boolean isInClip(Graphics g, int x, int y, int w, int h) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		return x < cx + g.getClipWidth() && x + w > cx && y < cy + g.getClipHeight() && y + h > cy;
	}

	public void setSelectionListener(SelectionListener listener) {
		this.listener = listener;
	}

	public void setPageScrolling(boolean enabled) {
		this.swipeEnabled = enabled;
	}

	public void setWrapping(boolean wrap) {
	}

	public void setNavigationMode(int mode) {
	}

	public void setBounds(int x, int y, int w, int h) {
	}
}
