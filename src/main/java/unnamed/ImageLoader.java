/*
 * Resolves and loads images: it picks a screen-size bucket and thumbnail size tags, turns content
 * urls into cache keys, and reads those keys from the record store or the memory store, falling
 * back to loading placeholders. resolveUrl and the size getters share static values (resolution,
 * largeSize, smallSize) that are computed on first use and then reused. loadImage dispatches on
 * the url scheme to bundled resources or to loadCachedImage. buildBadge draws digit strings from a
 * bundled glyph strip, and loadTiledImage repeats a small image to fill a target size.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    /**
     * Tail of every ad cache key; loadCachedImage uses it to decide which memory images survive a
     * read.
     */
    private static String adSuffix = "ads";
    private static String appPrefix = "apppr-";
    /**
     * getResolution sets resolution once; after that, the cached value is returned unchanged.
     */
    private static boolean resolutionCached = false;
    private static String resolution = "240x320";
    private static Image loadingImage;
    private static Image largeLoadingImage;
    private static Image adMarkImage;
    private static boolean fontLoaded;
    private static Image fontImage;
    private static int glyphWidth;
    private static int glyphHeight;
    private static boolean sizeCached = false;
    private static String thumbName = "s.jpg";
    /**
     * Set by initSizes after largeSize and smallSize are filled, so the size tags are computed
     * once.
     */
    private static boolean initialized;
    private static String largeSize;
    private static String smallSize;

    public static final String getResolution() {
        if (resolutionCached) {
            return resolution;
        }

        // Portrait screens are bucketed by width and landscape screens by height: a 320x240 screen
        // is landscape with height 240 and gets "320x240"; a 200x300 screen gets "176x220".
        int w = UIManager.getScreenWidth();
        int h = UIManager.getScreenHeight();
        boolean landscape = w > h;
        if (landscape) {
            if (h < 208) {
                resolution = "128x160";
            } else if (h < 240) {
                resolution = "176x220";
            } else if (h >= 240) {
                resolution = "320x240";
            } else {
                resolution = "240x320";
            }
        } else {
            if (w < 176) {
                resolution = "128x160";
            } else if (w < 240) {
                resolution = "176x220";
            } else {
                resolution = "240x320";
            }
        }

        resolutionCached = true;
        return resolution;
    }

    public static final String getThumbName() {
        if (sizeCached) {
            return thumbName;
        }

        // Buckets by width alone: 180 gives "m.jpg" and 310 gives "xl.jpg"; the result is kept for
        // later calls.
        int w = UIManager.getScreenWidth();
        if (w < 168) {
            thumbName = "s.jpg";
        } else if (w < 216) {
            thumbName = "m.jpg";
        } else if (w < 300) {
            thumbName = "l.jpg";
        } else if (w < 320) {
            thumbName = "xl.jpg";
        } else {
            thumbName = "xxl.jpg";
        }

        sizeCached = true;
        return thumbName;
    }

    public static final String resolveUrl(String url, int type) {
        // Bundled resource urls pass through untouched.
        if (url != null && url.startsWith("res://")) {
            return url;
        }

        // keep only the name of the folder holding the file
        if (type != 3) {
            initSizes();
            try {
                // Example: "a/b/clip/pic.jpg" becomes "a/b/clip" and then "clip". A url with no
                // slash, or a null url, throws here and is left as it was.
                url = url.substring(0, url.lastIndexOf('/'));
                url = url.substring(url.lastIndexOf('/') + 1);
            } catch (Exception e) {
            }
        }

        String prefix;
        switch (type) {
        case 1:
            prefix = "rms://";
            url = url + "_" + largeSize;
            break;
        case 2:
            prefix = "rms://";
            url = url + "_" + appPrefix + smallSize;
            break;
        case 3:
            prefix = "mem://";
            url = url + "_" + adSuffix;
            break;
        default:
            // Other types use the memory store only when the features say so.
            if (AppCore.getInstance().getFeatures().useMemoryCache()) {
                prefix = "mem://";
                url = url + "_" + smallSize;
            } else {
                prefix = "rms://";
                url = url + "_" + smallSize;
            }
            break;
        }

        return prefix + url;
    }

    /**
     * Same type-to-tag mapping as resolveUrl, without the scheme.
     */
    public static final String getSizeValue(byte type) {
        initSizes();
        if (type == 1) {
            return largeSize;
        } else if (type == 2) {
            return smallSize;
        } else if (type == 3) {
            return adSuffix;
        } else {
            return smallSize;
        }
    }

    public static final Image loadImage(String path, int type) {
        if (path == null) {
            return null;
        }

        if (path.startsWith("res://")) {
            // keeps the leading slash of the resource path
            return loadResourceImage(path.substring(5));
        }

        // rms, http(s) and mem urls all go to the same store lookup in loadCachedImage.
        if (path.startsWith("rms://")) {
            return loadCachedImage(path, type);
        }

        if (path.startsWith("http://") || path.startsWith("https://")) {
            return loadCachedImage(path, type);
        }

        if (path.startsWith("mem://")) {
            return loadCachedImage(path, type);
        }

        // Any other scheme gives null, as does a null path.
        return null;
    }

    private static Image loadResourceImage(String resourceName) {
        try {
            return Image.createImage(resourceName);
        } catch (Exception e) {
            // if resource loading fails, return the loading placeholder
            return getLoadingImage();
        }
    }

    /**
     * Tries /<resolution><name>, then /<name>, then loadResourceImage with the bare name, which
     * returns the loading placeholder if that fails too.
     */
    public static final Image loadLocalizedImage(String fileName, boolean flag) {
        try {
            // first try the resolution-specific image
            return Image.createImage("/" + getResolution() + fileName);
        } catch (Exception e) {
            try {
                // fallback to image without resolution prefix
                return Image.createImage("/" + fileName);
            } catch (Exception e2) {
                // finally try loading as resource
                return loadResourceImage(fileName);
            }
        }
    }

    public static Image getLoadingImage() {
        // Each placeholder is loaded on first request and kept; if loading fails it stays null and
        // is tried again on the next call.
        if (loadingImage == null) {
            try {
                loadingImage = Image.createImage("/loading.png");
            } catch (Exception e) {
            }
        }
        return loadingImage;
    }

    public static final Image getAdMarkImage() {
        if (adMarkImage == null) {
            try {
                adMarkImage = Image.createImage("/admark.png");
            } catch (Exception e) {
            }
        }
        return adMarkImage;
    }

    public static Image getLargeLoadingImage() {
        if (largeLoadingImage == null) {
            try {
                largeLoadingImage = Image.createImage("/Lloading.png");
            } catch (Exception e) {
            }
        }
        return largeLoadingImage;
    }

    private static Image loadCachedImage(String path, int type) {
        FileStore fs;
        Utils utils = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
        fs = utils.createRmsStore();
        if (!fs.exists("rms://" + path) && !fs.exists(path)) {
            fs.close();
            fs = utils.createMemoryStore();
            // Not found in either store: the caller gets a placeholder, the large one for type 1,
            // which HomeScreen compares against to spot tiles still waiting.
            if (!fs.exists("mem://" + path) && !fs.exists(path)) {
                fs.close();
                try {
                    if (type == 1)
                        return getLargeLoadingImage();
                    else
                        return getLoadingImage();
                } catch (Exception e) {
                    if (type == 1)
                        return getLargeLoadingImage();
                    else
                        return getLoadingImage();
                }
            }

            // read from memory; the entry is dropped afterwards unless it is a kept ad
            String memPath;
            if (path.startsWith("mem://")) {
                memPath = path;
            } else {
                memPath = "mem://" + path;
            }
            Image image;
            try {
                byte[] imageData = fs.readBytes(memPath);
                image = Image.createImage(new ByteArrayInputStream(imageData));
            } catch (Exception e) {
                if (type == 1)
                    image = getLargeLoadingImage();
                else
                    image = getLoadingImage();
            } finally {
                fs.close();
                try {
                    // An ad image survives its read only while AdScheduler.cacheEnabled is set. Every
                    // other memory image can be read only once.
                    if (!AdScheduler.cacheEnabled || !memPath.endsWith(adSuffix)) {
                        fs.delete(memPath);
                    }
                } catch (Exception e) {
                }
            }
            return image;
        }

        try {
            // try to read from RMS
            if (!path.startsWith("rms://")) {
                path = "rms://" + path;
            }
            // load the bytes into a byte array..
            byte[] imageData = fs.readBytes(path);
            // A record that cannot be decoded gives the placeholder rather than an exception.
            return Image.createImage(new ByteArrayInputStream(imageData));
        } catch (Exception e) {
            if (type == 1)
                return getLargeLoadingImage();
            else
                return getLoadingImage();
        } finally {
            // release the store
            if (fs != null) {
                fs.close();
            }
        }
    }

    private static void initSizes() {
        if (initialized) {
            return;
        }

        // image sizes come from the core manager
        String[] csv = new String[5];
        AppCore.getInstance().getServerClient();
        // copyInto fills a five-slot array, so the size vector must hold at most five entries;
        // with one to four entries, the slots left over stay null and are used as they are.
        CoreManager.getThumbSizes().copyInto(csv);
        if (CoreManager.getThumbSizes().size() <= 0) {
            // use defaults
            csv[0] = "220x78";
            csv[1] = "300x70";
            csv[2] = "116x32";
            csv[3] = "162x56";
            csv[4] = "55x40";
        }
        // csv[2] and csv[4] apply when the resolution matches no branch below. getResolution
        // returns these same string literals, so the identity checks match; for example, 320x240
        // with the defaults gives large "300x70" and small "55x40".
        largeSize = csv[2];
        smallSize = csv[4];
        // determine device resolution
        String res = getResolution();

        // calculate sizes based on resolution
        if (res == "240x320") {
            // portrait 240x320
            largeSize = csv[0];
            smallSize = csv[4];
        } else if (res == "320x240") {
            // landscape 320x240
            largeSize = csv[1];
            smallSize = csv[4];
        } else if (res == "176x220") {
            // portrait 176x220
            largeSize = csv[3];
            smallSize = csv[4];
        } else if (res == "128x160") // portrait 128x160
        {
            largeSize = csv[2];
            smallSize = csv[4];
        }

        initialized = true;
    }

    public static final String getLargeSize() {
        if (!initialized) {
            initSizes();
        }
        return largeSize;
    }

    public static final String getSmallSize() {
        if (!initialized) {
            initSizes();
        }
        return smallSize;
    }

    /**
     * The font strip holds glyphs 0-9, then ':' at index 10 and '%' at index 11. The badge is one
     * glyph wide per character. Styles 0-5 select a background colour; any other style leaves
     * the white of a new mutable image.
     */
    public static final Image buildBadge(String text, int style) {
        if (!fontLoaded) {
            try {
                fontImage = Image.createImage("/jig_n.fnt");
                // font strip holds 12 glyphs side by side
                glyphWidth = fontImage.getWidth() / 12;
                glyphHeight = fontImage.getHeight();
                fontLoaded = true;
            } catch (Exception e) {
                fontLoaded = false;
            }
        }

        // we weren't able to load font data
        if (!fontLoaded) {
            return null;
        }

        int[] indices = null;

        if (style == 4) {
            // reformat
            String seconds = TextUtils.formatTime(text, false);
            // Style 4 text is first formatted as a time, and an empty result gives no badge.
            if (seconds != null && seconds.length() > 0) {
                indices = parseDigits(seconds, true);
            }
        } else if (style == 5) {
            // Styles 4 and 5 expect one ':' or '%' separator; all other styles must be a plain
            // integer.
            indices = parseDigits(text, true);
        } else {
            indices = parseDigits(text, false);
        }

        // verify yielded text
        if (indices == null || indices.length <= 0) {
            return null;
        }

        // create badge buffer
        Image badge = Image.createImage(indices.length * glyphWidth, glyphHeight);
        Graphics g = badge.getGraphics();

        for (int i = 0; i < indices.length; i++) {
            if (style == 0) {
                g.setColor(0x00A651);
                g.fillRect(i * glyphWidth, 0, glyphWidth, glyphHeight);
            } else if (style == 1) {
                g.setColor(0xFF0000);
                g.fillRect(i * glyphWidth, 0, glyphWidth, glyphHeight);
            } else if (style == 2) {
                g.setColor(0xCC6600);
                g.fillRect(i * glyphWidth, 0, glyphWidth, glyphHeight);
            } else if (style == 3) {
                g.setColor(0x666666);
                g.fillRect(i * glyphWidth, 0, glyphWidth, glyphHeight);
            } else if (style == 4) {
                g.setColor(0x000000);
                g.fillRect(i * glyphWidth, 0, glyphWidth, glyphHeight);
            } else if (style == 5) {
                g.setColor(0x000000);
                g.fillRect(i * glyphWidth, 0, glyphWidth, glyphHeight);
            }

            // draw single digit, be defensive
            try {
                // Cuts glyph n out of the strip at n glyph widths from the left; if the cut fails,
                // that cell keeps only its background.
                Image digit = Image.createImage(fontImage, indices[i] * glyphWidth, 0, glyphWidth, glyphHeight, 0);
                g.drawImage(digit, i * glyphWidth, 0, Graphics.LEFT | Graphics.TOP);
            } catch (Exception e) {
            }
        }

        return badge;
    }

    /**
     * Turns text into glyph indices from the right: the separator position gets 10 for ':' or 11
     * for '%', and other positions take digits of the parsed number from the low end. Example:
     * fixed "12:34" parses 1234 and yields 1, 2, 10, 3, 4. Because the array is sized from the
     * text, leading zeros survive: "05" gives 0, 5. Fixed text without ':' or '%' throws in
     * substring, and non-digit text throws in parseInt.
     */
    private static int[] parseDigits(String text, boolean fixed) {
        if (text == null || text.length() <= 0) return null;

        // parse text into any integer prefix
        int value;
        int position = -1;
        int separator = 0;
        if (fixed) {
            position = text.indexOf(":");
            if (position != -1) {
                separator = 1;
            } else {
                position = text.indexOf('%');
                separator = 0;
            }

            String part1 = text.substring(0, position);
            String part2 = text.substring(position + 1);
            value = Integer.parseInt(part1 + part2);
        } else {
            value = Integer.parseInt(text);
        }


        // produce indices from integer
        int[] indices = new int[text.length()];
        for (int i = indices.length - 1; i >= 0; --i) {
            if (i == position) {
                if (separator != 0) {
                    indices[i] = 10;
                } else {
                    indices[i] = 11;
                }
            } else {
                // current digit
                indices[i] = value % 10;
                // subsequent digit
                value = value / 10;
            }
        }


        return indices;
    }

    /**
     * Loads /<resolution><name> and falls back to /<name> only when the first load throws
     * IOException; a second failure goes to the caller. An image at least as large as the target,
     * or any image when tiling is off, comes back unchanged and may be larger than asked.
     */
    public static Image loadTiledImage(String imageName, int targetWidth, int targetHeight, boolean tileEnabled)
            throws IOException {

        Image img;
        try {
            img = Image.createImage("/" + getResolution() + imageName);
        }
        catch (IOException ex) {
            try {
                img = Image.createImage("/" + imageName);
            }
            catch (Exception e1) {
                throw e1;
            }
        }

        int h = img.getHeight();
        int w = img.getWidth();

        // If tiling is not enabled or the image is already selected size return the image;
        if ((h >= targetHeight && w >= targetWidth) || tileEnabled == false) return img;


        Image tiled = Image.createImage(targetWidth, targetHeight);
        Graphics g = tiled.getGraphics();
        // Copies start at each multiple of the image size up to and including the target edge, so
        // the last row and column are clipped: a 16x16 image on a 40x30 target is drawn at x 0,
        // 16, 32 and y 0, 16.
        for (int y = 0; y <= targetHeight; y += h) {
            for (int x = 0; x <= targetWidth; x += w) {
                g.drawImage(img, x ,y, Graphics.TOP | Graphics.LEFT);
            }
        }

        return tiled;
    }
}
