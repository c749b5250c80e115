/*
 * Builds a scrollable home list of thumbnail tiles from the previous content's items and keeps it
 * current as thumbnails and ads arrive. resetLayout fills the list and the parallel entries vector
 * with one tile per item, and records in tilesByUrl each tile that still shows the large loading
 * placeholder; setTileImage later swaps in the real picture by url. attach inserts ad banners into
 * the list and into entries at the same index, so onItemSelected still picks the right entry by
 * focus index. Key and back handling switch to other screens or to an exit prompt.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Home list of thumbnail tiles. entries must stay index-aligned with the list items, because focus
 * indexes are used on both. tilesByUrl holds tiles still showing the placeholder, keyed by
 * resolved url.
 */
public final class HomeScreen
        extends ItemListScreen
        implements AdListener, SelectionListener {

    private AppCore app = AppCore.getInstance();
    private Vector entries;
    private FramedImage[] tiles;
    private final Hashtable tilesByUrl = new Hashtable();
    /**
     * Set when a top banner arrives while a VideoInfo screen is current, and getTileImage then
     * skips its ad index shift; cleared on layout reset and when a clip's details open.
     */
    private boolean pendingSelect = false;
    private ThemeConfig theme = UIManager.getRenderer();
    /**
     * Widest a tile may be; renderTile lowers it to the narrowest thumbnail seen so far and
     * nothing here raises it again, so later tiles use no more than that width.
     */
    private int maxTileWidth;
    private int tileHeight;
    private static final Image tileBackground = ThemeConfig.getHomeTitleBg();
    /**
     * Size of the title background image, read once so renderTile can work out how many copies
     * cover a caption.
     */
    private final int backgroundWidth;
    private final int backgroundHeight;

    public HomeScreen() {
        // Leaves room for the scrollbar plus a 4 pixel margin; for example, a 240 content width
        // and a 6 pixel scrollbar give 230.
        maxTileWidth = getContentWidth() - ThemeConfig.getScrollbarWidth() - 4;
        // Provisional height; resetLayout replaces it with the height part of the large size
        // string.
        tileHeight = ImageLoader.getLargeLoadingImage().getHeight();
        backgroundWidth = tileBackground.getWidth();
        backgroundHeight = tileBackground.getHeight();
        resetLayout();
    }

    private final void resetLayout() {
        clearItems();
        pendingSelect = false;
        setTitle("Home");
        setWrapping(true);
        String dimensions = ImageLoader.getLargeSize();
        // Takes the number after the 'x', so a large size of 220x78 gives a tile height of 78.
        tileHeight = Integer.parseInt(dimensions.substring((dimensions.indexOf('x')) + 1));

        // Tiles are built in entries order, so list index i and entries index i name the same
        // item.
        entries = app.getPreviousContent().getItems();
        int tileCount = entries.size();
        tiles = new FramedImage[tileCount];

        for (int i = 0; i < tileCount; ++i) {
            // construct tile to load thumbnail
            String url = ImageLoader.resolveUrl(getItemField(i, "thumb"), 1);
            // When the image is not cached yet, loadImage returns the large loading placeholder
            // object itself, and the identity check below then marks the tile for setTileImage.
            Image thumb = ImageLoader.loadImage(url, 1);
            String label = getItemField(i, "title");
            tiles[i] = new FramedImage(label, renderTile(label, thumb));

            if (thumb == ImageLoader.getLargeLoadingImage()) {
                tilesByUrl.put(url, tiles[i]);
            }

            tiles[i].enable(true);
            addItem(tiles[i]);
        }

        // The screen is its own selection listener, so a chosen tile reaches onItemSelected.
        setSelectionListener(this);
        app.showMainMenu(this);
        ThemeConfig.refresh("Welcome!");
    }

    private final Image renderTile(String label, Image thumb) {
        int thumbWidth = thumb.getWidth();
        // Example: with maxTileWidth at 230, a 220 pixel wide thumb sets it to 220 for this tile
        // and every later one.
        if (thumbWidth < maxTileWidth)
            maxTileWidth = thumbWidth;
        Font font = theme.getDefaultFont();
        // Keeps 8 pixels of the tile width free beside the caption.
        String text = TextUtils.truncate(label, font, maxTileWidth - 8);

        // paint tile formatting image
        Image img = Image.createImage(maxTileWidth, tileHeight);
        Graphics g = img.getGraphics();
        g.clipRect(0, 0, maxTileWidth, tileHeight);

        // black background
        g.setColor(0);
        g.fillRect(0, 0, maxTileWidth, tileHeight);

        // thumbnail centered
        g.drawImage(thumb, maxTileWidth >> 1, tileHeight >> 1, 3);

        // title text
        int titleWidth = font.stringWidth(text);
        int titleHeight = font.getHeight();
        int x = maxTileWidth;
        // y starts the caption band one font line above the tile bottom; each background row below
        // moves it down.
        int y = tileHeight - titleHeight;

        // paint background for title text; tile when
        // backgroundimage dimensions are smaller than the titlebar size

        int numCol = 1;
        int numRow = 1;
        // Copies needed to cover the caption plus 2 pixels: a 50 pixel caption over a 20 pixel
        // background gives 52 / 20 + 1 = 3 columns.
        if (titleWidth + 2 > backgroundWidth) {
            numCol = ((titleWidth + 2) / backgroundWidth) + 1;
        }
        if (titleHeight > backgroundHeight) {
            numRow = (titleHeight / backgroundHeight) + 1;
        }

        for (int j = 0; j < numRow; j++) {
            // Each row restarts at the caption's left edge, so copies that run past the right
            // border are clipped by the image bounds.
            int tileX = maxTileWidth - titleWidth - 2;
            for (int i = 0; i < numCol; i++) {
                g.drawImage(tileBackground, tileX, y, Graphics.TOP | Graphics.LEFT);
                tileX += backgroundWidth;
            }
            y += backgroundHeight;
        }
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // Anchored at the bottom-right corner, one pixel in, so the text sits over the band drawn
        // above.
        g.drawString(text, maxTileWidth - 1, tileHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);

        return img;

    }

    protected final void handleKey(int key) {
        // Key codes -2 and -5 page to other screens unless an overlay is open; every other key
        // goes to the list.
        if (key == -2 && !isOverlayShown()) {
            onPageScroll(false);
        } else if (key == -5 && !isOverlayShown()) {
            onPageScroll(true);
        } else {
            super.handleKey(key);
        }
    }

    protected final void onBack() {
        // With no overlay, back asks to exit; with one open, it closes it and restores the soft
        // keys that show() sets.
        if (!(isOverlayShown())) {
            new ExitPrompt().show();
        } else {
            super.onBack();
            setSoftKeys("Menu", "Exit");
        }
    }

    public final void onItemSelected(Component component) {
        if (isOverlayShown()) {
            return;
        }

        try {
            // The focus index is applied to entries, so any insert into the list needs a matching
            // insert there. Failures are ignored.
            Object entry = entries.elementAt(getFocusIndex());
            if (entry instanceof ChannelPage) {
                openChannel((ChannelPage) entry);
            } else if (entry instanceof ClipData) {
                final ClipData data = (ClipData) entry;
                // A clip that carries an action runs it instead of opening details; onEnter first
                // requests an ad and cancels pending thumbnail loads.
                if (data.hasAction()) {
                    onEnter();
                    app.handleAction(new Action((String) data.get("action")));
                    return;
                }
                pendingSelect = false;
                // VideoInfo gets the whole content list and the focus index, which match because
                // attach inserts into both at the same position.
                VideoInfo dialog = new VideoInfo(app.getPreviousContent(), getFocusIndex(), this);
                dialog.show();
                hide();
            }
        } catch (Exception err) {
            return;
        }
    }

    private final synchronized void openChannel(ChannelPage item) {

        try {
            // The channel menu is reset and shown before the channel is opened by its id, as text,
            // and its cdnkey; any failure is dropped.
            app.getChannelMenu().resetLayout();
            app.getChannelMenu().onShow();
            app.getFeatures().openChannel(item.get("id") + "", null, false, (String) item.get("cdnkey"));
        } catch (Exception e) {
        }
    }

    public final synchronized void setTileImage(String url) {

        // Once every placeholder has been replaced the map is empty and each call returns at once.
        if (tilesByUrl.isEmpty()) {
            return;
        }
        try {
            if (url == null || url.length() <= 0) {
                return;
            }

            // Only urls that resetLayout recorded as still showing the placeholder match.
            Object tile = tilesByUrl.get(url);
            if (tile == null) {
                return;
            }

            Image thumb = ImageLoader.loadImage(url, 1);
            if (thumb != null) {
                FramedImage frame = (FramedImage) tile;
                // Tiles with a caption are redrawn with the title band; others take the raw image.
                if (frame.getCaption() != null) {
                    frame.setImage(renderTile(frame.getCaption(), thumb));
                } else {
                    frame.setImage(thumb);
                }
                repaint();
            }
            // Removed even when loadImage returns null, so each url is handled at most once; an
            // exception before this line leaves it in the map.
            tilesByUrl.remove(url);
        } catch (Exception e) {
        }
    }

    private final String getItemField(int index, String key) {
        try {
            Hashtable attribs = (Hashtable) entries.elementAt(index);
            // Concatenation turns a missing key into the text "null"; a bad index or an entry that
            // is not a Hashtable gives the empty string.
            return "" + attribs.get(key);
        }
        catch (Exception err) {
            return "";
        }
    }

    public final void onEnter() {
        // Asks for a type 1 ad, with the fallbacks that requestAd applies.
        requestAd(1, getLabel(), true);

        // Tiles still in the map mean thumbnail loads are outstanding, and those are cancelled.
        if (tilesByUrl != null && tilesByUrl.size() > 0) {
            app.getFeatures().cancelPendingLoads();
        }

        super.onEnter();
        app.getFeatures().clearHistory();
    }

    public final void show() {
        super.show();
        setSoftKeys("Menu", "Exit");
    }

    protected final void onPointerReleased(int dx, int dy) {
        super.onPointerReleased(dx, dy);
        // After a pointer release opens an overlay, only a Cancel soft key is shown.
        if (isOverlayShown()) {
            setSoftKeys(null, "Cancel");
        }
    }

    protected final void onPageScroll(boolean forward) {
        // Forward prefers channels and then extras; backward prefers extras and then channels.
        // Either way the parent is then called with false.
        if (forward) {
            if (app.getFeatures().hasChannels()) {
                app.selectChannelsScreen().show();
            } else if (app.getFeatures().hasExtras()) {
                app.selectExtrasScreen().show();
            }
        } else {
            if (app.getFeatures().hasExtras()) {
                app.selectExtrasScreen().show();
            } else if (app.getFeatures().hasChannels()) {
                app.selectChannelsScreen().show();
            }
        }
        super.onPageScroll(false);
    }

    private void requestAd(int type, String feed, boolean specialAd) {
        // Tries the requested type first, and a type 1 request falls back to type 2 and then type
        // 3. Example: type 1 and type 2 off, type 3 on sets type to 3 and the next pass starts it.
        // A request for type 2 or 3 has no fallback.
        while (true) {
            if (type == 1 && AdScheduler.homeAdType1 ||
                type == 2 && AdScheduler.homeAdType2 ||
                type == 3 && AdScheduler.homeAdType3) {
                AdScheduler.getInstance().start(this, type, specialAd);
                break;
            }
            if (type == 1 && AdScheduler.homeAdType2) {
                type = 2;
                continue;
            }
            if (type != 1 ||
                !AdScheduler.homeAdType3) {
                break;
            }
            type = 3;
        }
    }


    public final String getLabel() {
        return app.getFeatures().getHomeLabel();
    }

    public final void attach(AdEntry ad) {
        try {
            final String thumb = ad.adId;
            final String url = ImageLoader.resolveUrl(thumb, 3);
            Image thumbnail = ImageLoader.loadImage(url, 1);
            // A placeholder means the ad image is not loaded yet; the method returns without
            // changing the list or repainting.
            if (thumbnail.hashCode() == ImageLoader.getLargeLoadingImage().hashCode()) {
                return;
            }
            Hashtable metadata = new ClipData();
            if (ad != null) {
                metadata = new ClipData(3);
                metadata.put("title", ad.title);
                if (ad.action != null) {
                    metadata.put("action", ad.action);
                }
                if (ad.adId != null) {
                    metadata.put("thumb", thumb);
                }
            }
            boolean setFocus = false;
            if (AdScheduler.homeAdType3) {
                // replace any earlier ad of this kind and insert at a random position
                int count = entries.size();
                // Only one type 3 ad is kept: an earlier one is taken out of entries and out of
                // the list together.
                int index = AdScheduler.indexOfType3(entries);
                if (index != -1) {
                    count = count - 1;
                    entries.removeElementAt(index);
                    removeItemAt(index);
                }
                int pos = Action.randomInt(100);
                // For example, 5 items with an earlier ad gives count 4, so the new ad lands at index
                // 0-4.
                int position = pos % (count + 1);
                entries.insertElementAt(metadata, position);
                insertItem(new BannerItem(null, thumbnail), position);
            }
            else if (ad.isType1()) {
                // A banner already at the top is replaced in place and its entry removed, so the
                // new metadata goes in at index 0. Otherwise the banner is inserted and focus
                // moves down one, so the item that had focus keeps it.
                if (getItem(0) instanceof BannerItem) {
                    setItem(new BannerItem(null, thumbnail), 0);
                    entries.removeElement(entries.elementAt(0));
                }
                else {
                    setFocus = true;
                    insertItem(new BannerItem(null, thumbnail), 0);
                }
                entries.insertElementAt(metadata, 0);
                CanvasScreen nav = UIManager.getCurrentScreen();
                if (nav instanceof VideoInfo) {
                    pendingSelect = true;
                }
                // A top ad then chains a type 2 request, which attach places at the end.
                requestAd(2, getLabel(), false);
            }
            else if (ad.isType2()) {
                // Same replace-or-add rule at the end of the list, using the last entries index.
                if (getItem(entries.size() - 1) instanceof BannerItem) {
                    setItem(new BannerItem(null, thumbnail), entries.size() - 1);
                    entries.removeElement(entries.elementAt(entries.size() - 1));
                }
                else {
                    addItem(new BannerItem(null, thumbnail));
                }
                entries.addElement(metadata);
            }

            if (setFocus)
                scrollToIndex((getFocusIndex() + 1) % entries.size());

        } catch (Exception e) {
        }

        repaint();
    }

    public final Image getTileImage(int index) {

        // Maps a list index to the tiles array, which holds no type 3 ad: with that ad at index 1,
        // a request for index 3 reads tiles[2]. pendingSelect suspends the shift.
        int type3index = AdScheduler.indexOfType3(entries);
        if (type3index != -1 && type3index < index)
            if (!pendingSelect)
                index--;
        return tiles[index].getImage();
    }

}
