/*
 * Serves as the base for all the widgets here. Subclasses supply computeSize and paintContent.
 * measure wraps computeSize and rejects any result that is not two values. paintAt draws only
 * while the component is active: it records the owner and bounds, translates and clips the
 * Graphics, sets the default colour, font and solid stroke, calls paintContent and then restores
 * that state. requestRepaint relies on the bounds recorded by the last paintAt, and reset clears
 * them. setActive calls the onActivate and onDeactivate hooks only when the state actually
 * changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Component {
	private int			alignment	= Graphics.LEFT;
	private boolean		enabled;
	private boolean		active;
	private CanvasScreen	owner;
	private int 		x;
	private int	 		y;
	private int 		width;
	private int	 		height;
	
  public final void paintAt(Graphics g, ThemeConfig theme, CanvasScreen owner,
      int x, int y, int width, int height, boolean selected) {
    // An inactive component draws nothing and keeps its old bounds and owner.
    if (active) {
      this.owner = owner;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // The clip is first stretched to twice the current clip height, then intersected with the
      // component rectangle at twice the component height. Content may therefore spill below the
      // component by up to its own height; a 100-pixel-high clip becomes 200.
      g.setClip(clipX, clipY, clipW, clipH << 1);
      g.translate(x, y);
      g.clipRect(0, 0, width, height << 1);
      int origColor = g.getColor();
      g.setColor(theme.getColor(ThemeConfig.listitemFg));
      Font origFont = g.getFont();
      g.setFont(theme.getDefaultFont());
      int strokeStyle = g.getStrokeStyle();
      g.setStrokeStyle(Graphics.SOLID);
      // paintContent sees its top-left corner at 0,0 because of the translate above.
      paintContent(g, theme, width, height, selected);
      // The translate is undone before the clip is restored, because the saved clip is in the
      // caller's coordinates.
      g.translate(-x, -y);
      g.setClip(clipX, clipY, clipW, clipH);
      g.setColor(origColor);
      g.setFont(origFont);
      g.setStrokeStyle(strokeStyle);
    }
  }
	
	protected abstract void paintContent(Graphics g, ThemeConfig theme, int width, int height, boolean selected);
	
	public final int[] measure(ThemeConfig theme, int parentWidth, int parentHeight) {
		int[] dims = computeSize(theme, parentWidth, parentHeight);
		// A null result or one that is not exactly width and height throws at once.
		if (dims == null || dims.length != 2) {
			throw new RuntimeException(getClass().getName() + "make sure to return 2 values");
		}
		return dims;
	}
	
	protected abstract int[] computeSize(ThemeConfig theme, int parentWidth, int parentHeight);
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public final void enable(boolean value) {
		this.enabled = value;
	}
	
	protected void onActivate() {
	}

	protected void onDeactivate() {
	}
	
	public final CanvasScreen getOwner() {
		return owner;
	}
	
	public final int getX() {
		return x;
	}
	
	public final int getY() {
		return y;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public final int getAlignment() {
		return alignment;
	}

	public final void setAlignment(final int alignment) {
		if (!(alignment == Graphics.LEFT || alignment == Graphics.HCENTER || alignment == Graphics.RIGHT)) {
			throw new IllegalArgumentException("only Graphics.LEFT, HCENTER, or RIGHT");
		}
		this.alignment = alignment;
	}
	
	public final void setActive(boolean active) {
		// Setting the same state twice calls no hook, so onActivate runs once per transition.
		if (this.active != active) {
			this.active = active;
			if (active) {
				onActivate();
			} else {
				onDeactivate();
			}
		}
	}
	
	public final boolean isActive() {
		return active;
	}
	
	protected void reset() {
    if(owner != null) {
      if(owner instanceof ItemListScreen) {
        ((ItemListScreen) owner).invalidateLayout();
      }
    }

    // With zero bounds, requestRepaint repaints the whole owner until the next paintAt stores real
    // bounds.
    height = width = y = x = 0;
  }

	public void onKey(int keyCode) {
	}
	
	public void onFire() {
	}
	
	public final void requestRepaint() {
		// Nothing happens if the component is inactive or has never been painted with an owner.
		if (active && owner != null) {
			if (height != 0)
				owner.repaintRegion(x, y, width, height);
			else
				owner.repaint();
		}
	}
	
	protected static final int getFontHeight() {
		return UIManager.getRenderer().getDefaultFont().getHeight();
	}

  protected static int drawRoundedFrame(Graphics g, ThemeConfig theme, int screenWidth, int width, int height,
                                        boolean selected) {
    // The corner arc equals the default font height, and the value returned below is derived from
    // it.
    final int arc = getFontHeight();
    if (selected) {
      g.setColor(theme.getColor(ThemeConfig.subchannelSelBg));
      g.fillRoundRect(0, 0, width-1, height-1, arc, arc);
      g.setColor(theme.getColor(ThemeConfig.subchannelSelBorder));
    } else {
      g.setColor(theme.getColor(ThemeConfig.subchannelBg));
      g.fillRoundRect(0, 0, width-1, height-1, arc, arc);
      g.setColor(theme.getColor(ThemeConfig.subchannelBorder));
    }
    g.drawRoundRect(0, 0, width-1, height-1, arc, arc);
    // Returns an inset for content inside the frame: a 12-pixel font gives 3, and small fonts give
    // at least 2.
    return Math.max(2, arc/4);
  }
	
	public void onTap() {
	}
}
