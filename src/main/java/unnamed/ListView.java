package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup list drawn over its owner screen, centred horizontally and sitting above the menu bar.
 * Items are copied into an array once, so later changes to the Vector are not shown. The selection
 * wraps at both ends.
 */
public final class ListView {
  private ItemListScreen owner;
  private final ThemeConfig theme = ThemeConfig.getInstance();
  private final Font titleFont;
  private final Font itemFont;
  private int width;
  private int height;
  private int _contentHeight;
  private int _titleHeight;

  private int _rowHeight;

  private int _textWidth;

  private int thumbHeight;

  private int x;
  private int y;

  private int _selected;
  private int _scrollOffset;

  private String title;
  private ListItem[] items;
  private int itemCount;
  private boolean dirty;
  private boolean scrollable;
  private MenuItemListener listener;
  private boolean skipNextPress;
  /**
   * Items must not be empty, because layout divides by itemCount. Geometry is computed only here
   * and never recomputed.
   */
  public ListView(ItemListScreen owner, String title, Vector items) {
    titleFont = theme.getSubtitleFont();
    itemFont = theme.getMenuFont();
    this.owner = owner;
    this.title = title;
    this.items = new ListItem[items.size()];
    items.copyInto(this.items);
    itemCount = this.items.length;
    layout();
  }
  
  /**
   * Everything below is drawn relative to (x, y). Row i starts at i * _rowHeight + _scrollOffset,
   * and _scrollOffset begins at _titleHeight, so row 0 sits directly under the title.
   */
  public final void paint(Graphics graphics) {
    graphics.translate(x, y);
    if (!this.scrollable) {
      _scrollOffset = _titleHeight;
    } else {
      // Shift by whole rows until the selected row's top lies in [_titleHeight, height -
      // _titleHeight), so the row visibility test below draws it. Example: row 20, title 30,
      // height 121, selected 4: 80 + 30 = 110 >= 91, so offset goes to 10 and the row top to 90.
      if (_selected * _rowHeight + _scrollOffset >= height - _titleHeight) {
        // selection is outside the bottom edge of viewport
        // so scroll below
        while (_selected * _rowHeight + _scrollOffset >= height - _titleHeight) {
          _scrollOffset -= _rowHeight;
        }
      } else if (_selected * _rowHeight + _scrollOffset < _titleHeight) {
        // selection bar is outside of the top edge of viewport
        // so scroll up from view
        while (_selected * _rowHeight + _scrollOffset < _titleHeight) {
          _scrollOffset += _rowHeight;
        }
      }
    }

    graphics.setColor(theme.getColor(ThemeConfig.menuBg));
    graphics.fillRect(0, 0, width, height);
    graphics.setColor(theme.getColor(ThemeConfig.menuBorder));
    graphics.drawRect(0, 0, width - 1, height - 1);

    // draw the title header
    if (this.title != null && title.trim().length() > 0) {
      graphics.setFont(this.titleFont);
      graphics.setColor(theme.getColor(ThemeConfig.menuFgTitle));
      graphics.drawString(TextUtils.truncate(title, titleFont, _textWidth - 8), width / 2, _titleHeight / 2
          - titleFont.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(theme.getColor(ThemeConfig.menuBorder));
      // Two-pixel separator on the last rows of the title area.
      graphics.drawLine(2, _titleHeight - 2 - 1, 1 + width - 4,
          _titleHeight - 2 - 1);
      graphics.drawLine(2, _titleHeight - 2, 1 + width - 4, _titleHeight - 2);
    }

    graphics.setFont(itemFont);

    // Rows that do not fit whole between the title and the bottom edge are skipped entirely, so a
    // partly visible row is never drawn.
    for (int i = 0; i < this.items.length; i++) {
      int drawCol = theme.getColor(ThemeConfig.menuFg);

      // check if item is in viewport::
      if (!((i * _rowHeight + _scrollOffset) < _titleHeight || (i * _rowHeight
          + _scrollOffset) >= (height - _rowHeight))) {
        if (i == _selected) {
          graphics.setColor(theme.getColor(ThemeConfig.menuSelBg));
          graphics.fillRect(3, i * _rowHeight + _scrollOffset, _textWidth, _rowHeight - 1);
          graphics.setColor(theme.getColor(ThemeConfig.menuBorder));
          drawCol = theme.getColor(ThemeConfig.menuSelFg);
        } else {
          graphics.setColor(theme.getColor(ThemeConfig.menuBorder));
        }
        // Each row's separator is drawn on the row's last pixel line.
        graphics.drawLine(3, (i + 1) * _rowHeight + _scrollOffset - 1, 2 + _textWidth,
              (i + 1) * _rowHeight + _scrollOffset - 1);
        graphics.setColor(drawCol);

        // A failure while drawing one item is swallowed so the remaining rows still paint.
        try {
          int thumbX = 6;
          int rowOffset = _rowHeight / 2 - 1;
          int textOffset = thumbX;
          int thumbOffset = textOffset;
          int yOffset = i * _rowHeight + _scrollOffset;
          Image thumb = items[i].getIcon();
          if (thumb != null) {
            // The icon is drawn at x = 6 and the text starts 6 px after it. Example: a 16 px icon
            // puts the text at 28.
            graphics.drawImage(thumb, thumbX, yOffset + rowOffset, Graphics.LEFT | Graphics.VCENTER);
            thumbOffset += (6 + thumb.getWidth());
            textOffset = thumbOffset;
          }

          String itemName = items[i].getLabel();
          
          if (itemName != null) {
            int maxTextWidth = _textWidth - textOffset - 2;
            if (itemFont.stringWidth(itemName) > maxTextWidth) {
              itemName = TextUtils.truncate(itemName, itemFont, maxTextWidth);
            }
            graphics.drawString(itemName, textOffset, yOffset + (_rowHeight / 2 - itemFont.getHeight() / 2) - 1, Graphics.TOP | Graphics.LEFT);
          }
        } catch (Exception e) {
        }
      }
    }
    if (this.scrollable) {
      // paint scrollbar

      // scrollbar background
      graphics.setColor(theme.getColor(ThemeConfig.scrollbarBg));
      graphics.fillRect(width - 2 - 2,
          _titleHeight,
          2, (height - _titleHeight - 2));

      // thumb color
      graphics.setColor(theme.getColor(ThemeConfig.scrollbarTrack));
      // The thumb position follows the selected index rather than the scroll offset. Near the end
      // it is pinned to the bottom of the track.
      if (_titleHeight + _selected * thumbHeight + thumbHeight > height - 2) {
        // special case for thumb should be drawn to the bottom
        graphics.fillRect(width
            - 2 - 2, height - 2 - thumbHeight, 2, thumbHeight);
      } else {
        graphics.fillRect(width
            - 2 - 2, _titleHeight + _selected * thumbHeight, 2, thumbHeight);
      }

    }
    // Painting clears the dirty flag that the move methods set.
    dirty = false;
    graphics.translate(-x, -y);
  }
  
  public final void clearDirty(boolean clearChildren) {
    dirty = false;
  }
  
  public final boolean isDirty() {
    return dirty;
  }
  private final void moveUp() {
    if (_selected > 0) {
      _selected--;
    } else {
      // loop around to last
      _selected = itemCount - 1;
    }
    dirty = true;
  }
  
  private final void moveDown() { 
    if (_selected < itemCount - 1) {
      _selected++;
    } else {
      // loop from last to first.
      _selected = 0;
    }
    dirty = true;
  }

  public final void setListener(MenuItemListener listener) {
    this.listener = listener;
  }

  /**
   * Title space is reserved whenever title is non-null, even if it is blank and paint draws
   * nothing there.
   */
  private final void layout() {
    if (title != null) {
      _titleHeight = (2 * titleFont.getHeight()) + 2;
    } else {
      _titleHeight = 2;
    }

    // Example: font height 14 gives (int) 20.72 + 2 = 22. The first item's icon plus 4 px raises
    // this. A missing icon or empty array is ignored here.
    _rowHeight = (int) (itemFont.getHeight() * 1.48) + 2;
    try {
      int iconRowHeight = items[0].getIcon().getHeight() + (2 + 2);

      if (iconRowHeight > _rowHeight) {
        _rowHeight = iconRowHeight;
      }
    } catch (Exception ex) {
    }

    // 90% of the screen width, and 84% of the height left after the menu item and 1.5 header
    // heights.
    width = 90 * UIManager.getScreenWidth() / 100;
    height = 84 * (UIManager.getScreenHeight() - theme.getMenuItemHeight() - (theme.getHeaderHeight() * 3) / 2) / 100;
    // Rounds up to the next multiple of the row height, adding a full row if it is already a
    // multiple. Example: 100 with rows of 22 becomes 110, then 111.
    height += _rowHeight - height % _rowHeight;
    height += 1;
    
    _contentHeight = _titleHeight;

    for (int i = itemCount; i > 0; i--) {
      _contentHeight += _rowHeight;
    }

    // if content is larger than view port, prepare to scroll...
    if (_contentHeight > height) {
      // okay prepare to scroll
      scrollable = true;
      // When scrolling, 2 px are kept for the scrollbar and the box grows by 2. Otherwise the box
      // shrinks to fit its content plus 2.
      _textWidth = width - 2 - 6;
      height += 2;
    } else {
      scrollable = false;
      // text is displayed until end of menu box
      _textWidth = width - 6;
      height = _contentHeight + 2;
    }
    
    _scrollOffset = _titleHeight;

    //position on screen, centered horizontally.
    x = (UIManager.getScreenWidth() - width) >> 1;
    y = UIManager.getScreenHeight() - height - theme.getMenuItemHeight() - theme.getHeaderHeight() - 1;

    // Track length divided over all items, plus 1, so itemCount thumbs cover the track.
    thumbHeight = ((height - _titleHeight) / itemCount) + 1;
  }
  /**
   * Code -8 activates, -1 moves up, -6 moves down. Any other code is ignored.
   */
  public final void handleKey(int keyCode) {
    switch(keyCode) {
      case -8:
        activate();
        break;
      case -1:
        moveUp();
        break;
      case -6:
        moveDown();
        break;
      default:
    }
  }

  /**
   * The overlay is hidden before the listener runs.
   */
  private final void activate() {
    owner.hideOverlay();
    if (listener != null) {
      listener.onItemSelected(items[_selected]);
    }
  }

  /**
   * A press right after a drag that moved the selection is swallowed once. Otherwise a press on
   * a row inside the box below the title selects that row and activates it at once.
   */
  public final void handlePress(int px, int py) {
    if (skipNextPress) {
      skipNextPress = false;
      return;
    }

    if (px < x || px > x + width) {
      return;
    }

    if (py >= y + _titleHeight && py <= y + height && py < y + _scrollOffset + itemCount * _rowHeight) {
      _selected = (py - y - _scrollOffset) / _rowHeight;
      activate();
    }
  }

  public final void handleDrag(int dragAmount, int px, int py) {
    if (dragAmount == 0) {
      return;
    }

    if (px <= x + width && px >= x) {
      if (py <= y + height && py >= y + _titleHeight) {
        // Drags of one row or less are ignored. A longer drag moves the selection by exactly one
        // item per call.
        if (Math.abs(dragAmount) > _rowHeight) {
          skipNextPress = true;
          if (dragAmount < 0 && _selected < itemCount - 1) {
            moveDown();
          } else if (dragAmount > 0 && _selected > 0) {
            moveUp();
          }
        }

        return;

      }
    }
  }
}
