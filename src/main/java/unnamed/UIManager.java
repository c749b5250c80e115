/*
 * Central static UI state. init binds the MIDlet's Display, reads screen metrics through
 * DisplayProbeCanvas and builds the shared canvas, theme and soft-key labels. setScreen then swaps
 * the current CanvasScreen, hiding the old one and calling onEnter on the new one before making
 * the displayable current. The display getter and setScreen throw until init has run.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Static holder for the display, the current screen, the theme, the soft-key labels and the
 * screen metrics.
 */
public final class UIManager {

    private static Display display;
    private static CanvasScreen currentScreen;
    private static ThemeConfig renderer;
    private static SoftKeyLabels softKeyLabels;
    private static boolean sizeKnown;
    private static String sizeName;
    private static boolean pointerSupported;
    private static int screenWidth;
    private static int screenHeight;
    private static AppCanvas canvas;

    public static void init(MIDlet midlet) {
        if(midlet == null)
            throw new IllegalArgumentException();
        display = Display.getDisplay(midlet);
        // Metrics are probed before the canvas, theme and labels are created, so screen size and
        // pointer support are already set while they are built.
        new DisplayProbeCanvas();
        canvas = new AppCanvas();
        renderer = ThemeConfig.getInstance();
        softKeyLabels = new SoftKeyLabels();
    }

    /** The one full-screen canvas the list screens are shown on; made in init. */
    public static AppCanvas getCanvas() {
        return canvas;
    }

    /** Reads the screen size and pointer support again. */
    public static void updateScreenSize() {
        new DisplayProbeCanvas();
    }

    public static ThemeConfig getRenderer() {
        return renderer;
    }

    protected static void setScreen(CanvasScreen target, Displayable displayable) {
        if(display == null)
            throw new IllegalStateException("Must first call UIManager.init");
        if(displayable == null)
            throw new IllegalArgumentException();
        // Locking on the display serializes screen switches. Exceptions from hide or onEnter are
        // dropped, so the switch always completes.
        synchronized(display)
        {
            if(currentScreen != null)
                try
                {
                    currentScreen.hide();
                }
                catch(Throwable throwable) { }
            currentScreen = target;
            try
            {
                target.onEnter();
            }
            catch(Throwable throwable1) { }
            display.setCurrent(displayable);
            target.repaint();
        }
    }

    public static CanvasScreen getCurrentScreen() {
        return currentScreen;
    }

    public static Display getDisplay() {
        if(display == null)
            throw new IllegalStateException("Must first call UIManager.init");
        else
            return display;
    }

    public static final int getScreenWidth() {
        return screenWidth;
    }

    public static final int getScreenHeight() {
        return screenHeight;
    }

    public static final boolean isPointerSupported() {
        return pointerSupported;
    }

    public static SoftKeyLabels getSoftKeyLabels() {
        return softKeyLabels;
    }

    public static final String getScreenSizeName() {
        // The name is cached after the first call and is not reset by updateScreenSize.
        if(sizeKnown)
            return sizeName;
        boolean landscape;
        // Landscape picks by height, portrait by width. For example, portrait width 200 gives
        // "176x220", and landscape height 240 gives "320x240".
        if(landscape = UIManager.screenWidth > UIManager.screenHeight)
        {
            if(UIManager.screenHeight < 208)
                sizeName = "128x160";
            else
			if(UIManager.screenHeight < 240)
                sizeName = "176x220";
            else
			if(UIManager.screenHeight >= 240)
                sizeName = "320x240";
            else
                sizeName = "240x320";
        } else
		if(UIManager.screenWidth < 176)
            sizeName = "128x160";
        else
		if(UIManager.screenWidth < 240)
            sizeName = "176x220";
        else
            sizeName = "240x320";
        sizeKnown = true;
        return sizeName;
    }

    /**
     * These setters are called by DisplayProbeCanvas, and each returns the value it stored.
     */
    static boolean setPointerSupported(boolean value) {
        pointerSupported = value;
        return value;
    }

    static int setScreenWidth(int value) {
        screenWidth = value;
        return value;
    }

    static int setScreenHeight(int value) {
        screenHeight = value;
        return value;
    }
}
