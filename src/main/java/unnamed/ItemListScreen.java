/*
 * Vertical scrolling list of Components drawn on a CanvasScreen. computeLayout measures every item
 * into widths and top offsets; needsScrollbar triggers it and redoes it narrower when content
 * overflows. paintItems draws only the items inside the scrolled window and marks the rest
 * inactive. Keys page the focus with scrollPage. A pointer press starts a LongPressTimer, and a
 * long hold or vertical drag turns the gesture into scrolling, while a plain release selects the
 * item under the pointer. The layoutDirty flag, set by every mutator, makes the next layout or
 * paint rebuild positions. An optional ListView overlay takes all input while it is open.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class ItemListScreen extends CanvasScreen {

    /**
     * Display order of the items; after a layout, index i here matches itemWidths[i] and
     * itemTops[i].
     */
    private final Vector items = new Vector();
    /**
     * -1 means no focused item; any layout sets it to 0.
     */
    private int focusIndex = -1;
    private int padding = 4;
    private int itemSpacing = 2;
    /**
     * Pixels of content scrolled above the top of the view; item i is drawn at itemTops[i] -
     * scrollOffset.
     */
    private int scrollOffset = 0;
    
    /**
     * itemWidths[i] holds the first value from measure; itemAt uses it as the item's width,
     * centred in the content width. itemTops has one entry per item plus a final entry that is the
     * total content height.
     */
    private int[] itemWidths = null;
    /**
     * For example, padding 4, spacing 2 and items 20 and 30 high give itemTops {4, 26, 58}: each
     * entry is the previous one plus the item height plus the spacing.
     */
    private int[] itemTops = null;
    /**
     * Same as the last itemTops entry; -1 until the first layout.
     */
    private int contentHeight = -1;
    private boolean layoutDirty;
    /**
     * Set while paintItems runs, so a drag-triggered repaint skips painting when another is
     * already in progress.
     */
    private boolean painting;
    /**
     * Reference point for drag deltas. During a drag scroll, paintItems moves it to the last
     * pointer position, so each delta is measured from the previous frame.
     */
    private volatile int pressX;
    private volatile int pressY;
    /**
     * Press y minus current y. A positive value (finger moved up) increases scrollOffset.
     * paintItems applies it and resets it to 0.
     */
    private int dragDelta;
    private int dragDeltaX;
    /**
     * Read from the LongPressTimer thread to tell whether the pointer was lifted before the
     * timeout.
     */
    private boolean released;
    /**
     * Set by the timer after a held press or by a vertical drag over 30 px. While set, a release
     * does not select and drags scroll the list.
     */
    private volatile boolean longPressed;
    /**
     * While set, drags are ignored and a release neither selects nor swipes. Layouts and page
     * scrolls set it; each new press clears it.
     */
    private boolean inputLocked;
    /**
     * 0 no swipe, 1 finger moved right, 2 finger moved left.
     */
    private int swipeDirection;
    /**
     * Horizontal distance for a swipe, a quarter of the width, e.g. 60 px on a 240 px screen.
     */
    private final int dragThreshold = getWidth() >> 2;
    /**
     * hasOverlay means a ListView has been created; overlayActive means it is showing and taking
     * input.
     */
    private boolean hasOverlay;
    private boolean overlayActive;
    private ListView overlay;
    private int pointerY;
    private int pointerX;

    /**
     * Marks every item inactive before the screen is hidden.
     */
    public void hide() {
        Component item;
        for (Enumeration enumeration = items.elements(); enumeration.hasMoreElements(); 
                item.setActive(false))
            item = (Component)enumeration.nextElement();

        super.hide();
    }

    /**
     * Every change to the items marks the layout dirty; positions are recomputed on the next paint
     * or scroll.
     */
    public final void addItem(Component item) {
        layoutDirty = true;
        items.addElement(item);
    }

    public final void insertItem(Component item, int index) {
        layoutDirty = true;
        items.insertElementAt(item, index);
    }

    public final void setItem(Component item, int index) {
        layoutDirty = true;
        items.setElementAt(item, index);
    }

    public final void removeItem(Component item) {
        // indexOf gives -1 for an item not in the list, and removeItemAt ignores that.
        removeItemAt(items.indexOf(item));
    }

    public final void removeItemAt(int index) {
        if(index >= 0)
        {
            items.removeElementAt(index);
            // Keeps focus on the same item: with focus 5, removing index 2 moves focus to 4.
            // Removing the focused item clears focus.
            if(focusIndex == index)
                focusIndex = -1;
            else
            if(focusIndex > index)
                focusIndex--;
            layoutDirty = true;
        }
    }

    public final void clearItems() {
        items.removeAllElements();
        focusIndex = -1;
        layoutDirty = true;
    }

    public final Component getItem(int index) {
        Component item = null;
        try
        {
            // Returns null instead of throwing for any index out of range, including -1.
            if(index >= 0 && index < items.size())
                item = (Component)items.elementAt(index);
        }
        catch(Exception exception) { }
        return item;
    }

    public final int getFocusIndex() {
        // Callers see 0 when nothing is focused, so an empty list still yields index 0.
        if(focusIndex < 0)
            return 0;
        else
            return focusIndex;
    }

    private final int itemAt(int x, int y) {
        int value = -1;
        try
        {
            // Converts the view y to content y, then walks items top-down. The hit box excludes
            // the spacing gap below each item and is centred horizontally at the item's measured
            // width. The walk stops at the first item whose bottom lies past the point. Any
            // exception, such as no layout yet, gives -1.
            int py = scrollOffset + y;
            for(int i = 0; i < itemTops.length - 1; i++)
            {
                int y0 = itemTops[i];
                int y1 = itemTops[i + 1] - itemSpacing;
                int x0 = getContentWidth() / 2 - itemWidths[i] / 2;
                int x1 = x0 + itemWidths[i];
                if(py >= y0 && py < y1 && x >= x0 && x < x1)
                    value = i;
                if(py < itemTops[i + 1])
                    break;
            }

        }
        catch(Exception exception) { }
        return value;
    }

    public final void scrollToIndex(int target) {
        if(target < 0 || target >= items.size())
            return;
        focusIndex = target;
        // Positions must exist before they can be used to scroll.
        if(itemTops == null || layoutDirty)
            computeLayout(UIManager.getRenderer(), getContentWidth(), getViewHeight());
        // Index 0 scrolls to the very top. Another target scrolls only if its top is more than a
        // view height from the current offset, and then it is placed just above the view top.
        if(target == 0)
            scrollOffset = 0;
        else
        if(Math.abs((scrollOffset - itemTops[target]) + itemSpacing) > getViewHeight())
            scrollOffset = itemTops[target] - itemSpacing;
        int cutOff;
        // Clamps to the end of the content: 500 px of content in a 300 px view caps the offset at
        // 200, and content no taller than the view pins it at 0.
        if((cutOff = itemTops[itemTops.length - 1] - getViewHeight()) <= 0)
            scrollOffset = 0;
        else
        if(scrollOffset > cutOff)
            scrollOffset = cutOff;
    }

    public final void selectItem(Component item) {
        int target = 0;
        // Matches by identity; an item not in the list leaves target equal to the size, and
        // nothing happens.
        for(Enumeration enumeration = items.elements(); enumeration.hasMoreElements();)
            if(enumeration.nextElement() == item)
                break;
            else
                target++;

        if(target < items.size())
            scrollToIndex(target);
    }

    protected synchronized void paintItems(Graphics g) {
        // During a drag, a paint that overlaps another is dropped rather than queued.
        if(longPressed && painting)
            return;
        painting = true;
        // Drag scrolling: the pending vertical delta moves the offset, clamped to 0 at the top and
        // to 6 px past the content end at the bottom.
        if(longPressed && needsScrollbar() && !overlayActive)
        {
            pressX = pointerX;
            pressY = pointerY;
            if(dragDelta != 0)
            {
                if(dragDelta < 0)
                    scrollOffset -= Math.abs(dragDelta);
                else
                    scrollOffset += dragDelta;
                if(scrollOffset < 0)
                    scrollOffset = 0;
                else
                if(scrollOffset + getViewHeight() > contentHeight + 6)
                    scrollOffset = contentHeight - getViewHeight() + 6;
            }
        }
        // A dirty layout is rebuilt through resetLayout so the focused item keeps its screen
        // position.
        if(layoutDirty)
        {
            resetLayout();
            layoutDirty = false;
        }
        ThemeConfig theme = UIManager.getRenderer();
        int viewH = getViewHeight();
        if(needsScrollbar())
            UIManager.getRenderer().drawScrollbar(g, 0, 1, super.getContentWidth(), viewH - 1, scrollOffset, itemTops[itemTops.length - 1]);
        int w = getContentWidth();
        int bottom = scrollOffset + viewH;
        Enumeration enumeration = items.elements();
        for(int i = 0; i < itemTops.length - 1; i++)
        {
            Component item = (Component)enumeration.nextElement();
            int y0 = itemTops[i];
            int y1 = itemTops[i + 1] - itemSpacing;
            // Items entirely below or above the window are marked inactive; pointer presses fire
            // only active items.
            if(y0 >= bottom)
                item.setActive(false);
            else
            if(y1 <= scrollOffset)
            {
                item.setActive(false);
            } else
            {
                item.setActive(true);
                int x = padding;
                int paintY = y0 - scrollOffset;
                int h = y1 - y0;
                // Visible items outside the clip region are skipped but still count as active.
                if(!CanvasScreen.isInClip(g, x, paintY, w, h))
                    continue;
                item.paintAt(g, theme, this, x, paintY, w, h, i == focusIndex);
            }
        }

        if(hasOverlay && overlayActive)
            overlay.paint(g);
        // The drag deltas have been applied, so they are cleared for the next pointer move.
        dragDelta = 0;
        dragDeltaX = 0;
        painting = false;
    }

    public final void setItemSpacing(int gap) {
        // Negative or unchanged gaps are ignored, so no relayout is triggered.
        if(gap < 0 || itemSpacing == gap)
        {
            return;
        } else
        {
            itemSpacing = gap;
            layoutDirty = true;
            return;
        }
    }

    public final int getContentWidth() {
        // Subtracts padding on both sides and, when the content overflows, the scrollbar width.
        // needsScrollbar may run a layout here.
        int w = super.getContentWidth() - 2 * padding;
        if(needsScrollbar())
            w -= UIManager.getRenderer().getScrollbarWidth();
        return w;
    }

    // Lays the items out if needed and reports whether they overflow the view height.
    private synchronized boolean needsScrollbar() {
        int viewH = getViewHeight();
        int contentW = super.getContentWidth() - 2 * padding;
        boolean relayout = false;
        ThemeConfig theme = UIManager.getRenderer();
        if(layoutDirty || itemTops == null)
        {
            computeLayout(theme, contentW, viewH);
            relayout = true;
            // Any fresh layout locks pointer drags until the next press.
            inputLocked = true;
        }
        if(itemTops[itemTops.length - 1] > viewH)
        {
            // Only a layout made in this call is redone at the narrower width; the overflow
            // decision uses the first pass's height.
            if(relayout)
                computeLayout(theme, contentW - ThemeConfig.getScrollbarWidth(), viewH);
            return true;
        } else
        {
            return false;
        }
    }

    public final void invalidateLayout() {
        layoutDirty = true;
    }

    /**
     * Relayout that keeps the focused item at the same screen offset. E.g. focused top 400 and
     * scrollOffset 350 save 50; if the new top is 420, the offset becomes 370, kept within [0,
     * content height - view height]. When focus is 0, the offset stays 0.
     */
    private synchronized void resetLayout() {
        int savedFocus = 0;
        int savedOffset = 0;
        if(itemTops != null)
        {
            savedFocus = focusIndex >= 0 ? focusIndex : 0;
            savedOffset = itemTops[savedFocus] - scrollOffset;
        }
        itemWidths = null;
        itemTops = null;
        scrollOffset = 0;
        // With itemTops cleared, this call always lays the items out again.
        needsScrollbar();
        if(savedFocus != 0)
        {
            focusIndex = savedFocus;
            scrollOffset = itemTops[savedFocus] - savedOffset;
            scrollOffset = Math.max(0, Math.min(scrollOffset, itemTops[itemTops.length - 1] - getViewHeight()));
        }
    }

    private synchronized void computeLayout(ThemeConfig theme, int contentW, int viewH) {
        itemWidths = new int[items.size() + 1];
        int y = padding;
        // Tops are collected as decimal strings and parsed into itemTops below; the extra final
        // entry is the total height.
        Vector yOffsets = new Vector();
        int idx = 0;
        for(Enumeration enumeration = items.elements(); enumeration.hasMoreElements();)
        {
            yOffsets.addElement((new StringBuffer()).append("").append(y).toString());
            Component item = (Component)enumeration.nextElement();
            int dims[] = item.measure(theme, contentW, viewH);
            itemWidths[idx] = dims[0];
            y += dims[1] + itemSpacing;
            idx++;
        }

        // Any layout gives focus to the first item when none was set.
        if(focusIndex < 0)
            focusIndex = 0;
        yOffsets.addElement((new StringBuffer()).append("").append(y).toString());
        itemTops = new int[yOffsets.size()];
        for(int i = 0; i < itemTops.length; i++)
            itemTops[i] = Integer.parseInt((String)yOffsets.elementAt(i));

        contentHeight = y;
    }

    protected void onPageScroll(boolean forward) {
        // Base behaviour only locks input; subclasses may override this to change pages on edge
        // taps and swipes.
        inputLocked = true;
    }

    private void scrollPage(boolean down) {
    	try
        {
            // Lays out first if no positions exist yet; an empty list then returns, still
            // repainting in finally.
            if(itemTops == null)
                needsScrollbar();
            if(items.size() == 0)
            {
                return;
            }
            int viewH = getViewHeight();
            int maxScroll = itemTops[itemTops.length - 1] - viewH;
            int viewBottom = scrollOffset + viewH;
            // A page is 90% of the view, e.g. 270 px for a 300 px view.
            int pageStep = viewH * 9 / 10;
            int prevFocus = focusIndex;
            int pageBottom = 0;
            int newFocus;
            if(down)
            {
                // Moving down, focus goes to the next enabled item. If an item's bottom passes the
                // page limit first, focus stops on the item before it (or on that item when it is
                // next to the current one). With no match, focus goes to the last item.
                if(focusIndex < 0)
                    pageBottom = scrollOffset + pageStep;
                else
                    pageBottom = (scrollOffset + getViewHeight()) + pageStep;
                newFocus = items.size() - 1;
                for(int i = focusIndex + 1; i < items.size(); i++)
                {
                    if(itemTops[i + 1] > pageBottom)
                    {
                        newFocus = i - 1 != focusIndex ? i - 1 : i;
                        break;
                    }
                    if(getItem(i).isEnabled())
                    {
                        newFocus = i;
                        break;
                    }
                }

            } else
            {
                // Moving up mirrors this with a limit one page above the offset; with no match,
                // focus goes to item 0.
                int pageTop = scrollOffset - pageStep;
                newFocus = 0;
                if(focusIndex > 0)
                {
                    int i = focusIndex - 1;
                    for(; i >= 0; i--)
                    {
                        if(itemTops[i] < pageTop)
                        {
                            newFocus = i + 1 != focusIndex ? i + 1 : i;
                            break;
                        }
                        if(getItem(i).isEnabled())
                        {
                            newFocus = i;
                            break;
                        }
                    }

                }
            }
            focusIndex = newFocus;
            // Scrolling happens only when the content overflows the view.
            if(needsScrollbar())
            {
                int delta = 0;
                if(down)
                {
                    int prevBottom;
                    // Down: if the old focus already ended below the view, scroll a full page. If
                    // the new focus lies fully inside the view, don't scroll. Otherwise scroll by
                    // the gap between the new and old bottoms. E.g. offset 0, view 300, old bottom
                    // 250, new item 280–360 gives a delta of 110.
                    if((prevBottom = itemTops[prevFocus + 1]) > viewBottom)
                        delta = pageStep;
                    else
                    {
                        int top = itemTops[focusIndex];
                        int bottom = itemTops[focusIndex + 1];
                        if(top > scrollOffset && bottom < viewBottom)
                            delta = 0;
                        else
                            delta = bottom - prevBottom;
                    }
                } else
                if(itemTops[prevFocus] < scrollOffset)
                    delta = pageStep;
                else
                if(focusIndex == 0)
                {
                    delta = scrollOffset;
                } else
                {
                    pageBottom = itemTops[focusIndex] - itemSpacing;
                    delta = scrollOffset - pageBottom;
                    if(pageBottom >= scrollOffset)
                        delta = 0;
                }
                // Any move is capped at a page, then clamped to the content range.
                if(delta > pageStep)
                    delta = pageStep;
                if(!down)
                    delta = -delta;
                scrollOffset += delta;
                if(scrollOffset < 0)
                    scrollOffset = 0;
                else
                if(scrollOffset > maxScroll)
                    scrollOffset = maxScroll;
            }
        }
        catch(Exception exception) { }
        finally
        {
            // Repaints even when an exception aborted the paging.
            repaint();
        }
    }

    public final void setSoftKeys(String left, String right) {
        super.setSoftKeys(left, right);
    }

    public final void setTitle(String title) {
        super.setTitle(title);
        // A title change marks the layout dirty so it is recomputed on the next paint.
        layoutDirty = true;
    }

    protected void handleKey(int keyCode) {
        // An open overlay takes every key; the list repaints only when the overlay reports a
        // change.
        if(overlayActive)
        {
            overlay.handleKey(keyCode);
            if(overlay.isDirty())
            {
                overlay.clearDirty(false);
                repaint();
            }
        } else
        {
            Component item;
            // Key -8 selects: the focused item gets the key, then the listener is told of that
            // item.
            if(keyCode == -8)
            {
                item = getItem(getFocusIndex());
                if(item != null)
                    item.onKey(keyCode);
                if(super.listener != null && item != null)
                    super.listener.onItemSelected(item);
                return;
            }
            // For other keys the focused item sees the key first, and then paging and the base
            // class handling run.
            if((item = getItem(focusIndex)) != null)
                item.onKey(keyCode);
            int wrapIndex = -1;
            // Paging past the first or last item wraps to the other end. This is applied after
            // CanvasScreen handles the key and is skipped when the focused item is a TextItem.
            if(keyCode == -1)
            {
                if(getFocusIndex() == 0 && items.size() > 1)
                    wrapIndex = items.size() - 1;
                scrollPage(false);
            } else
            if(keyCode == -6)
            {
                if(getFocusIndex() == items.size() - 1)
                    wrapIndex = 0;
                scrollPage(true);
            }
            super.handleKey(keyCode);
            if(wrapIndex != -1 && !(getItem(getFocusIndex()) instanceof TextItem))
                scrollToIndex(wrapIndex);
        }
    }

    protected void onPointerPressed(int x, int y) {
        inputLocked = false;
        released = false;
        longPressed = false;
        swipeDirection = 0;
        (new Thread(new LongPressTimer(this))).start();
        pressX = x;
        pressY = y;
        pointerX = pointerY = 0;
        dragDeltaX = dragDelta = 0;
        if(!overlayActive)
        {
            ThemeConfig theme = UIManager.getRenderer();
            // Edge zones are two font heights wide. A press inside the band tested below pages
            // back on the left edge or forward on the right, and the press ends there.
            int edgeWidth = theme.getDefaultFont().getHeight() << 1;
            int fontHeight = theme.getDefaultFont().getHeight();
            if((y + fontHeight * 2) > 4 && (y + fontHeight * 2) <= fontHeight * 2)
            {
                if(x <= edgeWidth)
                    onPageScroll(false);
                else if(x >= getContentWidth() - edgeWidth)
                    onPageScroll(true);
                return;
            }
        }
        try
        {
            Component item;
            // A press fires an item only when it is visible (active) and enabled; focus and the
            // listener change on release in selectAt.
            if(!overlayActive && (item = getItem(itemAt(x, y))) != null && item.isActive() && item.isEnabled())
                item.onFire();
        }
        catch(Exception exception) { }
    }

    private final synchronized void selectAt(int x, int y) {
        Component item;
        if(overlayActive)
            repaint();
        else
        {
            // A miss sets focus to -1, so no item is tapped or reported.
            focusIndex = itemAt(x, y);
            if((item = getItem(focusIndex)) != null)
            {
                item.onTap();
                if(listener != null && item != null)
                    listener.onItemSelected(item);
            }
            // Pointer handling in the base class runs after the item and listener.
            super.onPointerPressed(x, y);
        }
    }

    protected final void onPointerDragged(int x, int y) {
        // Drags are ignored after a layout or page scroll until the next press.
        if(inputLocked)
            return;
        pointerX = x;
        pointerY = y;
        dragDeltaX = pressX - pointerX;
        dragDelta = pressY - pointerY;
        // Vertical movement over 30 px turns the gesture into a drag scroll. Otherwise, enough
        // horizontal movement records a swipe: 2 when the finger moved left, 1 when it moved
        // right. Swipes are recorded only when swiping is enabled.
        if(Math.abs(dragDelta) > 30)
            longPressed = true;
        else
        if(Math.abs(dragDeltaX) >= dragThreshold)
        {
            swipeDirection = 0;
            if(super.swipeEnabled)
                if(dragDeltaX > dragThreshold)
                    swipeDirection = 2;
                else
                if(dragDeltaX < -dragThreshold)
                    swipeDirection = 1;
        }
        // A drag scroll with no swipe either feeds the overlay or repaints, and paintItems applies
        // the delta.
        if(longPressed && swipeDirection == 0)
        {
            if(overlayActive)
            {
                overlay.handleDrag(dragDelta, x, y);
                if(overlay.isDirty())
                {
                    overlay.clearDirty(false);
                    repaint();
                    // Moving the reference point makes the next overlay delta relative to this
                    // position.
                    pressY = pointerY;
                    return;
                }
            } else
            {
                repaint();
            }
        }
    }

    protected void onPointerReleased(int x, int y) {
        released = true;
        if(overlayActive)
            overlay.handlePress(x, y);
        else
        if(!longPressed && swipeDirection == 0 && !inputLocked)
            selectAt(x, y);
        // A right swipe (1) pages back and a left swipe (2) pages forward.
        if(swipeDirection != 0 && !overlayActive && !inputLocked)
            if(swipeDirection == 1)
                onPageScroll(false);
            else
                onPageScroll(true);
        longPressed = false;
    }

    /**
     * Builds the overlay without opening it; openOverlay shows it.
     */
    public final void showOverlay(ItemListScreen screen, String title, Vector items) {
    	String leftLabel = UIManager.getSoftKeyLabels().getLeftLabel();
        String rightLabel = UIManager.getSoftKeyLabels().getRightLabel();
        super.setSoftKeys(leftLabel, rightLabel);
        overlay = new ListView(screen, null, items);
        hasOverlay = true;
    }

    protected final boolean isOverlayShown() {
        return overlayActive;
    }

    protected final void hideOverlay() {
        String leftLabel = UIManager.getSoftKeyLabels().getLeftLabel();
        String rightLabel = UIManager.getSoftKeyLabels().getRightLabel();
        super.setSoftKeys(leftLabel, rightLabel);
        // Restores the theme's soft-key labels, which openOverlay replaced with the cancel label.
        overlayActive = false;
        repaint();
    }

    public final void setOverlayListener(MenuItemListener listener) {
        // The overlay must have been created by showOverlay before a listener can be attached.
        overlay.setListener(listener);
    }

    protected void onBack() {
        // Back closes an open overlay; otherwise nothing happens at this level.
        if(overlay != null && overlayActive)
            hideOverlay();
    }

    /**
     * While the overlay is open, the cancel label is shown on the right soft key and the left one is
     * cleared.
     */
    protected void openOverlay() {
        if(overlay != null && !overlayActive)
        {
            super.setSoftKeys(null, UIManager.getSoftKeyLabels().getCancelLabel());
            overlayActive = true;
            repaint();
        }
    }

    public final void fitToScreen() {
        // Bounds span the content width, with the theme's header height.
        setBounds(0, 0, getContentWidth(), UIManager.getRenderer().getHeaderHeight());
    }

    static boolean isReleased(ItemListScreen screen) {
        // Read by LongPressTimer from its own thread.
        return screen.released;
    }

    static boolean setLongPressed(ItemListScreen screen, boolean value) {
        // Marks the screen long-pressed; called by LongPressTimer.
        screen.longPressed = true;
        return true;
    }
}
