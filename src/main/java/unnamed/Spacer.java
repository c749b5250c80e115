/*
 * Component that takes the full parent width and its fixed height, and paints nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Blank vertical gap; a negative height counts as none.
 */
public class Spacer extends Component {
	private final int height;

	public Spacer(int height) {
		this.height = height;
	}

	protected int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
		// Example: height -5 gives {parentWidth, 0}.
		return new int[] { parentWidth, Math.max(0, height) };
	}

	protected void paintContent(Graphics g, ThemeConfig theme, int width, int height, boolean selected) {
	}
}
