/*
 * Draws an image banner, optionally with a caption, in a fixed size picked from the name
 * ImageLoader.getThumbName returns. computeSize keeps the width and height from CaptionedImage
 * only to overwrite them. paintContent fills the background in one of three ways (highlighted,
 * focused and enabled, or normal), then draws the centred image, the caption, a bottom border line
 * and the ad mark image in the corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BannerItem extends CaptionedImage {

  public BannerItem(String caption, Image image) {

    super(caption, image, 1);
    this.areaStyle = 1;

    // A null or empty caption sets captionHidden, so paintContent never draws the caption text.
    if (this.caption == null || this.caption.length() <= 0) {
      captionHidden = true;
    }
  }

  protected final int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
    int[] dims = super.computeSize(theme, parentWidth, parentHeight);

    // custom image paddings etc
    String name = ImageLoader.getThumbName();
    // Each known thumbnail name maps to a fixed banner size, and any other name falls back to 120
    // by 20.
    if (name.equals("xxl.jpg")) {
      dims[0] = 320;
      dims[1] = 50;

    } else if (name.equals("xl.jpg")) {
      dims[0] = 300;
      dims[1] = 50;
    } else if (name.equals("l.jpg")) {
      dims[0] = 216;
      dims[1] = 36;
    } else if (name.equals("m.jpg")) {
      dims[0] = 168;
      dims[1] = 28;
    } else {
      dims[0] = 120;
      dims[1] = 20;
    }

    // Four pixels are added to the height in every case, so "m.jpg" returns 168 by 32.
    dims[1] += 2 * 2;

    return dims;
  }

  protected final void paintContent(Graphics graphics, ThemeConfig theme, int width, int height, boolean focused) {
    graphics.clipRect(0, 0, width, height);

    // The highlighted state takes precedence over focus and fills the whole area with the
    // selection border colour.
    if (highlighted) {
      graphics.setColor(theme.getColor(ThemeConfig.aditemSelBorder));
      graphics.fillRect(0, 0, width, height);
      graphics.drawRect(0, 0, width, height);
    } else {
      // selection bg
      if (focused && isEnabled()) {
        // A second selection colour of -1 means no gradient, so the first colour is used as a
        // solid fill.
        if (theme.getColor(ThemeConfig.aditemSelBg2) != -1) {
          ThemeConfig.drawLinearGradient(graphics, 0, 0, width - 1,
              height - 1,
              theme.getColor(ThemeConfig.aditemSelBg),
              theme.getColor(ThemeConfig.aditemSelBg2));
        } else {
          graphics.setColor(theme.getColor(ThemeConfig.aditemSelBg));
          graphics.fillRect(0, 0, width, height);
        }
      } else {
        // normal bg
        graphics.setColor(theme.getColor(ThemeConfig.aditemBg));
        graphics.fillRect(0, 0, width, height);
      }
    }
    if (image != null) {
      graphics.drawImage(image, width / 2, height / 2,
          Graphics.VCENTER | Graphics.HCENTER);

    }

    // caption
    if (!captionHidden) {
      graphics.setColor(focused ? theme.getColor(ThemeConfig.aditemSelFg)
          : theme.getColor(ThemeConfig.aditemFg));
      graphics.drawString(caption, width >> 1, height - 2, Graphics.BOTTOM
          | Graphics.HCENTER);
    }

    // draw bottom border
    if (focused) {
      graphics.setColor(theme.getColor(ThemeConfig.aditemSelBorder));
    } else {
      graphics.setColor(theme.getColor(ThemeConfig.aditemBorder));
    }
    // This line and the ad mark below use getWidth and getHeight rather than the width and height
    // parameters.
    graphics.drawLine(0, getHeight() - 1, getWidth(), getHeight() - 1);

    // The ad mark is drawn last, so it sits on top of the image and caption, anchored 2 pixels in
    // from the bottom-right corner.
    graphics.drawImage(ImageLoader.getAdMarkImage(), getWidth() - 2,
        getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
  }
}
