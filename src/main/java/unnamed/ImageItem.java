/*
 * Shows a single image at its natural size, vertically centred and placed horizontally by the
 * component alignment, which defaults to HCENTER.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends Component {
	private Image icon;
	public ImageItem(Image icon, int areaStyle) {
		this.icon = icon;
		setAlignment(Graphics.HCENTER);
	}
	
	protected final void paintContent(Graphics graphics, ThemeConfig theme, int width, int height, boolean selected) {
		if (icon != null) {
			int alignment = getAlignment();
			int anchor = alignment | Graphics.TOP;
			int y = (height - icon.getHeight()) / 2;
			int x;
			// LEFT and RIGHT keep the image 2 pixels from the edge; HCENTER anchors at the middle.
			if(alignment == Graphics.LEFT)
			  x = 2;
      else if(alignment == Graphics.HCENTER)
        x = width / 2;
      else
        x = width - 2;
			graphics.drawImage(icon, x, y, anchor);
		}
	}
	
	public final int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
		// Measuring without an image throws, so an ImageItem needs a non-null icon before layout.
		if (icon == null) {
			throw new IllegalStateException();
		}
		return new int[] { icon.getWidth(), icon.getHeight() };
	}
}
