/*
 * Draws a text button whose box is centred in the area it was laid out in. computeSize sets
 * measuredWidth, and once that is set getWidth reports it in place of the laid-out width, which
 * paintContent still reads through super.getWidth. The box uses a pressed gradient, a focused
 * gradient or a normal gradient, and the text shifts down one pixel while pressed. onKey and
 * onFire start a new thread running PressFlashTask with this button.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextButton extends Component {

  private TextItem text;

  private boolean pressed;
  /**
   * Stays zero until computeSize runs, and keeps its last value while the text is empty.
   */
  private int measuredWidth;

  public TextButton(String text) {
    setText(text);
  }

  private String getText() {
    if (text == null) {
      return null;
    }
    return text.getText();
  }

  /**
   * A null text drops the TextItem, so painting skips the label and getText returns null.
   */
  public final void setText(String text) {
    if (text == null) {
      this.text = null;
    } else {
      if (this.text == null) {
        this.text = new TextItem();
      }
      this.text.setText(text);
    }
    // reset clears the bounds and, for an ItemListScreen owner, invalidates its layout so the new
    // text is measured again.
    reset();
  }

  /**
   * Once the button has been measured, this returns the measured width rather than the width
   * passed to paintAt.
   */
  public final int getWidth() {
    if (measuredWidth > 0) {
      return measuredWidth;
    }
    return super.getWidth();
  }

  protected final void paintContent(Graphics graphics, ThemeConfig theme, int width, int height, boolean focused) {
    graphics.setFont(theme.getMenuFont());
    int boxWidth = getWidth();
    // The box is centred in the laid-out area; an area 200 wide with a measured width of 120 puts
    // it at x 40.
    int boxX = (super.getWidth() - boxWidth) / 2;
    if (pressed) {
      // draw pressed button box
      ThemeConfig.drawVerticalGradient(graphics, boxX, 0, boxWidth - 1,
          height - 1, true,
          theme.getColor(ThemeConfig.buttonClickedGrad1),
          theme.getColor(ThemeConfig.buttonClickedGrad2), 0.2d);

      graphics.setColor(theme.getColor(ThemeConfig.buttonClickedBorder));
      graphics.drawRect(boxX, 0, boxWidth - 1, height - 1);

    } else if (focused) {
      // draw focused button box
      // linear gradient
      ThemeConfig.drawLinearGradient(graphics, boxX, 0, boxWidth - 1,
          height - 1,
          theme.getColor(ThemeConfig.buttonSelGrad1),
          theme.getColor(ThemeConfig.buttonSelGrad2));

      graphics.setColor(theme.getColor(ThemeConfig.buttonSelBorder));
      graphics.drawRect(boxX, 0, boxWidth - 1, height - 1);

    } else {
      // draw normal button box
      // linear gradient
      ThemeConfig.drawLinearGradient(graphics, boxX, 0, boxWidth - 1,
          height - 1,
          theme.getColor(ThemeConfig.buttonGrad1),
          theme.getColor(ThemeConfig.buttonGrad2));

      graphics.setColor(theme.getColor(ThemeConfig.buttonBorder));
      graphics.drawRect(boxX, 0, boxWidth - 1, height - 1);
    }

    // paint Text
    if (text != null) {
      // Text is clipped to start 2 pixels in from the top-left, inside the box border.
      graphics.clipRect(2, 2, super.getWidth(), height);

      if (focused) {
        graphics.setColor(theme.getColor(ThemeConfig.buttonSelFg));
      } else {
        graphics.setColor(theme.getColor(ThemeConfig.buttonFg));
      }
      // While pressed, the text drops one pixel to suggest the button is pushed in.
      if (pressed) {
        graphics.drawString(this.text.getText(), super.getWidth() / 2,
            (height - theme.getMenuFont().getHeight()) / 2 + 1,
            Graphics.TOP | Graphics.HCENTER);
      } else {
        graphics.drawString(this.text.getText(), super.getWidth() / 2,
            (height - theme.getMenuFont().getHeight()) / 2,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  final void setPressed(boolean state) {
    pressed = state;
  }
  
  public final int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight) {
    int height = theme.getMenuFont().getHeight();
    int padding = 3;
    if(UIManager.isPointerSupported())
      padding = 4;
    // The height is the font height plus four paddings; a 15-pixel font with padding 3 gives 27,
    // which the check below makes even as 28.
    height += 4d * padding;
    if(height % 2 == 1)
      height++;
    
    double widthFactor = 0.5d; // reduce the width by about half
    
    // Only half the parent width is used as the minimum box width.
    parentWidth = (int)(parentWidth * widthFactor);
    
    if(getText() != null && getText().length() > 0)
      measuredWidth = theme.getMenuFont().stringWidth(getText()) + 6;

    // The button is at least half the parent plus 6: a parent of 240 with text 50 wide gives
    // max(56, 126), so 126.
    measuredWidth = Math.max(measuredWidth, parentWidth + 6);
    return new int[]{measuredWidth, height};
  }

  protected final void onActivate() {
    if(text != null)
      text.setActive(true);
    super.onActivate();
  }

  protected final void onDeactivate() {
    if(text != null)
      text.setActive(false);
    super.onDeactivate();
  }

  public final boolean isEnabled() {
    return true;
  }

  public final void onKey(int keyCode) {
    // Any positive key code, or -8, fires the button.
    if(keyCode > 0 || keyCode == -8)
      onFire();
  }

  /**
   * Each call starts a separate thread, so firing quickly in succession can run several flash
   * tasks at once.
   */
  public final void onFire() {
   // The flash task runs on its own thread, so onFire returns without waiting for it.
   new Thread(new PressFlashTask(this)).start();
  }

  public final String toString() {
    return getText();
  }

}
