/*
 * Sizes and paints an image with an optional caption, in a layout chosen by areaStyle. Style 4
 * spans the parent width as a framed row, as tall as the taller of image and font plus an inset
 * above and below. Every other style takes the image's own size and centres it over the list-item
 * background, or uses one font line when there is no image.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image with a caption. Style 4 is a list row (framed, image left, caption right of it); style 1
 * is a tile (image centred on the list background; tile captions are drawn into the image).
 */
public class CaptionedImage extends Component {
	protected String caption;
	protected Image image;
	protected int areaStyle;
	protected boolean captionHidden;
	protected boolean highlighted;

	public CaptionedImage(String caption, Image image, int areaStyle) {
		this.caption = caption;
		this.image = image;
		this.areaStyle = areaStyle;
		enable(true);
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
		reset();
	}

	public String getCaption() {
		return caption;
	}

	private static int inset() {
		// At least 2 px, otherwise a quarter of the font height: a 16 px font gives 4.
		return Math.max(2, getFontHeight() / 4);
	}

	protected int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
		int fh = theme.getDefaultFont().getHeight();
		if (areaStyle == 4) {
			// Example: a 30 px image with a 16 px font and inset 4 gives a row 38 px high.
			int h = image == null ? fh : Math.max(image.getHeight(), fh);
			return new int[] { parentWidth, h + 2 * inset() };
		}
		if (image == null)
			return new int[] { parentWidth, fh };
		return new int[] { image.getWidth(), image.getHeight() };
	}

	protected void paintContent(Graphics g, ThemeConfig theme, int width, int height, boolean selected) {
		if (areaStyle == 4) {
			// The frame call's return value is the left offset for the image and the gap after it.
			int in = drawRoundedFrame(g, theme, width, width, height, selected);
			int x = in;
			if (image != null) {
				g.drawImage(image, x, height / 2, Graphics.LEFT | Graphics.VCENTER);
				x += image.getWidth() + in;
			}
			// A hidden or null caption leaves the framed row with the image only.
			if (caption != null && !captionHidden) {
				Font font = g.getFont();
				g.setColor(theme.getColor(selected ? ThemeConfig.subchannelSelFg : ThemeConfig.subchannelFg));
				g.drawString(caption, x, (height - font.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
		// Non-row styles fill their whole box first, so the selection colour shows around a
		// smaller image.
		g.setColor(theme.getColor(selected ? ThemeConfig.listitemSelBg : ThemeConfig.listitemBg));
		g.fillRect(0, 0, width, height);
		if (image != null)
			g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
}
