/*
 * Draws a checkbox and its label in one row and toggles the checked state on key -8 or a tap. The
 * square box is sized from the theme's default font height, and the label is measured and painted
 * to its right by its own TextItem. Activation is passed on to the label because Component.paintAt
 * paints only active components, so an inactive label would draw nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckItem extends Component {
	/**
	 * This TextItem is created in the constructor and used only inside this class for measuring
	 * and painting the text.
	 */
	private final TextItem label;
	
	private boolean checked;
	
	public CheckItem(String label) {
		this.label = new TextItem();
		this.label.setText(label);
		// reset clears the stored bounds, so requestRepaint falls back to a full repaint until the
		// first paintAt.
		reset();
	}

	public final boolean isChecked() {
		return checked;
	}

	public final void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	protected final void onActivate() {
		label.setActive(true);
		super.onActivate();
	}
	
	protected final void onDeactivate() {
		label.setActive(false);
		super.onDeactivate();
	}

	protected final void paintContent(Graphics graphics, ThemeConfig theme, int width, int height, boolean selected) {
		int boxSide = iconSize(theme);
		int boxY = (height - boxSide) / 2;
		paintBox(graphics, theme, 	0, boxY, boxSide, boxSide, selected, 	checked);
		
		// The label starts one and a half box widths in; a 16-pixel font gives a 12-pixel box and
		// an 18-pixel gap.
		final int gap = (int) (boxSide * 1.5d);
		width -= gap;
		int[] labelDimensions = label.measure(theme, width, height);
		// The box and the label are each centred vertically on their own.
		int labelY = (height - labelDimensions[1]) / 2;
		label.paintAt(graphics, theme, getOwner(), gap, labelY, width, labelDimensions[1], selected);
	}
	
	private static void paintBox(Graphics graphics, ThemeConfig theme, int x, int y, int width, int height, boolean selected, boolean checked) {
    // arc is used only to derive the fill margin below.
    int	arc = Math.min(height/4, 5);
		if (selected) {
			graphics.setColor(theme.getColor(ThemeConfig.checkboxSelBorder));
			graphics.drawRect(x, y, width-1, height-1);
		}
		graphics.setColor(theme.getColor(ThemeConfig.checkboxBorder));
		// The inner border is inset by 1 pixel so the selection rectangle drawn above can surround
		// it.
		graphics.drawRect(x+1, y+1, width-1-2, height-1-2);
		
		// The margin is at least 2; with a 12-pixel box, arc is 3 and margin is 2, giving an 8 by
		// 8 fill.
		int margin = Math.max(2, arc/2);
		if (checked) {
			graphics.setColor(theme.getColor(ThemeConfig.checkboxFillChecked));
			graphics.fillRect(x+margin, y+margin, width-margin*2, height-margin*2);
		}

	}
	
	private static int iconSize(ThemeConfig theme) {
		return (int) (theme.getDefaultFont().getHeight() * 0.75);
	}

	protected final int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
		int boxSide = iconSize(theme);
		int[] labelDimensions = label.measure(theme, parentWidth - (int) (boxSide * 1.5d), parentHeight);
		int h = labelDimensions[1];
		int contentHeight = Math.max(boxSide, h);
		// The height is rounded up to an even number, so 13 becomes 14.
		h = contentHeight + contentHeight % 2;
		// The checkbox always claims the full parent width.
		return new int[] { parentWidth, h };
	}
	
	public final boolean isEnabled() {
		return true;
	}
	
	public final void onKey(int keyCode) {
		// Only key -8 toggles; other keys are ignored.
		if(keyCode == -8) {
			checked = !checked;
			requestRepaint();
		}
	}
	
	public final void onTap() {
		checked = !checked;
		requestRepaint();
	}
}
