/*
 * Paints a CaptionedImage and then draws four nested rectangles in the list background colour over
 * its edges, which frames the image against a selected or unselected list row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FramedImage extends CaptionedImage {

	public FramedImage(String caption, Image image) {
		super(caption, image, 1);
	}

	protected final void paintContent(Graphics graphics, ThemeConfig theme,
			int width, int height, boolean selected) {
		super.paintContent(graphics, theme, width, height, selected);
		
		// paint frame around image
    graphics.setClip(0, 0, width, height);
    if (selected) {
      graphics.setColor(theme.getColor(ThemeConfig.listitemSelBg));
    } else {
      graphics.setColor(theme.getColor(ThemeConfig.listitemBg));
    }
		for(int i = 0; i < 4; i++) {
	    // With i = 0 this outlines the full area at width-1 by height-1. With i = 3 it starts at
	    // 3,1 and is width-7 wide, height-3 tall.
	    graphics.drawRect(i, i/2, width - (int)(2d * (i + .5d)), 
	        height - (int)(2d * (i + .5d)) + i + i / 2);
		}
		
	}
		
}
