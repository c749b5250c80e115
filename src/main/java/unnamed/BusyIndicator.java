/*
 * Animates a busy marker. The constructor starts a thread that wakes every 250 ms and, while the
 * item is active, moves the lit dot and repaints the owning screen, until stop is called. Paint
 * draws five squares one square apart, centred in a box two font lines high.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Row of dots with one lit dot that moves every 250 ms while the item is on screen.
 */
public final class BusyIndicator extends Component implements Runnable {
	private static final int DOTS = 5;
	private final CanvasScreen owner;
	private final int value;
	private final boolean flag;
	private volatile boolean running = true;
	private int frame;

	public BusyIndicator(CanvasScreen owner, int value, boolean flag) {
		this.owner = owner;
		this.value = value;
		this.flag = flag;
		new Thread(this).start();
	}

	public void run() {
		while (running) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
			if (isActive()) {
				// Runs 0 to 4, then lights the first dot again.
				frame = (frame + 1) % DOTS;
				owner.repaint();
			}
		}
	}

	public void stop() {
		running = false;
	}

	protected int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
		return new int[] { parentWidth, 2 * theme.getDefaultFont().getHeight() };
	}

	protected void paintContent(Graphics g, ThemeConfig theme, int width, int height, boolean selected) {
		int size = Math.max(4, theme.getDefaultFont().getHeight() / 2);
		// Five squares and four gaps take nine sizes. With a 16 px font, size is 8 and the row is
		// 72 px wide.
		int x = (width - (2 * DOTS - 1) * size) / 2;
		int y = (height - size) / 2;
		for (int i = 0; i < DOTS; i++) {
			g.setColor(theme.getColor(i == frame ? ThemeConfig.progressSpinnerStart : ThemeConfig.progressSpinnerEnd));
			g.fillRect(x + 2 * i * size, y, size, size);
		}
	}
}
