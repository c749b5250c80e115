/*
 * Draws a full-screen media player with two screens: a control panel (title, elapsed and total
 * time, progress bar, volume slider, rewind, play and forward buttons, soft-key icons) and a
 * loading screen with a download percentage. Key and touch input become calls on the media player
 * and on the registered view listeners. The constructor cuts every control image out of one sprite
 * sheet using a map chosen by screen size, then works out all layout positions from those image
 * sizes. paint reads shared flags (controlsHidden, loading, paused, seekBarVisible, seekMode) that
 * input handlers, timers and the stream callback change. A repeating timer counts idle ticks to
 * auto-hide the controls, and each seek pauses playback, moves mediaPosition in whole minutes and
 * schedules a restart four seconds later.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The timer callback arrives through onRetry, stream state through onResult, and the className
 * used in register comes from ClassNameHolder.
 */
public final class PlayerCanvas extends Canvas implements RetryListener, CanvasHolder, ClassNameHolder, StateCallback
{
    /**
     * Supplies every color, the default font and the loading-screen background image used in
     * painting.
     */
    private final ThemeConfig theme = ThemeConfig.getInstance();
    /**
     * Media length in seconds; it is multiplied by 1000 before formatTime, which expects
     * milliseconds.
     */
    private volatile int mediaLength = 0;
    /**
     * Playback position in seconds. While playing it is refreshed from metadata on each paint;
     * while paused, seeks change it directly.
     */
    private volatile int mediaPosition = 0;
    /**
     * Latest metadata snapshot, fetched again on every paint. resumePlayback and finishClip read
     * the current clip from it.
     */
    private volatile ParamMap mediaInfo;
    /**
     * While true, drawPlaybackTime stops copying position and length from metadata, so a seek
     * target is not overwritten before it is applied.
     */
    private volatile boolean paused;

    /**
     * Static, so every instance shares these icons and each construction replaces them. They are
     * cut from the strip at record index 3 of the map.
     */
    private static Image playIcon;
    private static Image pauseIcon;
    private static Image rewindIcon;
    private static Image forwardIcon;

    // slider images
    private Image sliderStartImage;
    /**
     * Cropped from its bottom edge by drawSlider so the vertical volume level grows upward.
     */
    private Image verticalFillImage;
    private Image sliderTrackImage;
    private Image horizontalFillImage;
    private Image sliderEndImage;
    /**
     * Left edge of the horizontal slider pair; the filled part starts at sliderEndX.
     */
    private int sliderStartX;
    private int sliderEndX;

    // screen size and location of center of screen
    private int screenWidth;
    private int screenHeight;

    private int centerX;
    /**
     * Set by the left soft key or the left bottom-corner touch before startPlayer; while true,
     * startPlayer keeps the frame index and progress instead of resetting them.
     */
    public static boolean exitRequested;
    /**
     * Together with lastActionTime this limits startPlayer: once set, later calls within 10
     * seconds of the last launch do nothing.
     */
    public static boolean playerLaunched = false;

    // slider level (0-7)
    private int sliderValue;
    // touches left of this x open the slider
    private int leftZoneX;
    private Font font;

    // colors used in paint

    private int backgroundColor = 0x000000;
    /**
     * -1 means the theme gave no buffer color, so the constructor falls back to backgroundColor;
     * textColor uses the same -1 rule.
     */
    private int primaryColor = -1;
    private int highlightTextColor = 0xffffff;
    private int textColor = -1;

    private boolean redrawPending;
    private ServiceRegistry services;

    /**
     * Timer ticks left before the controls auto-hide. It is reset to 6 and decreased once per
     * onRetry, so at the 1000 ms period the controls hide after about six idle seconds.
     */
    private int idleTicks;
    /**
     * ViewListener instances; add and remove are synchronized on this canvas.
     */
    private Vector listeners;
    /**
     * Set by showLoading and cleared by stop and markPlaying; while set, paint draws the loading
     * screen over everything else.
     */
    private boolean loading;
    /**
     * Starts true, so the first key or touch only brings the controls up.
     */
    private boolean controlsHidden;
    /**
     * False until playback is reported (markPlaying or resumePlayback), and cleared again by
     * makeCurrent; seeks do nothing while it is false.
     */
    private boolean mediaReady;
    /**
     * With clearFrames, makes paint flood the screen with the background color on up to five
     * paints after a reset.
     */
    private boolean needsClear;
    private int clearFrames;
    private volatile CheckTask pendingTask;
    private volatile Timer refreshTimer;
    /**
     * Created by Utils and called back through onRetry; every scheduling uses a 500 ms delay and a
     * 1000 ms period.
     */
    private RetryScheduler repaintTimer;
    /**
     * Looked up in addView. paint (loading screen) and resumePlayback dereference it, so addView
     * must run before the loading screen is shown.
     */
    private volatile SessionInfo streamHandler;
    private MediaPlayer player;
    private Utils utils;
    // background image drawn while loading
    private Image bufferImage;

    // layout dimensions and positions
    private int padding;
    /**
     * Height of the control panel anchored to the bottom of the screen.
     */
    private int controlsHeight;
    private int trackWidth;
    private int bottomBarHeight;
    private long startTime;
    private boolean startedPaint;
    // used to signify to the player which method to draw (rewind,play or seek) and what command to execute on screen click
    private int seekMode;
    // set when a seek is applied on the next resume
    private volatile boolean pendingSeek;

    private long lastActionTime;

    // shared player GUI images
    private Image seekButtonImage;
    private Image rewindActiveImage;
    private Image centerPlaceholderImage;
    private Image playActiveImage;
    private Image headerImage;
    private Image leftControlImage;
    private Image closeImage;
    private Image rightControlImage;
    private Image backImage;
    private int headerHeight;
    /**
     * 4 pixels. Used as the space under the header and as the height of the progress bar.
     */
    private int gap;
    private int sliderTrackWidth;
    // Y position of each component to draw on screen
    private int bottomRowY;
    private int controlsTop;
    private int fontHeight;
    private int verticalStep;
    private int horizontalStep;
    // slider level is read from the settings only once
    private static boolean firstLoad = true;
    /**
     * When true, the horizontal volume slider and a back icon replace the playback buttons, and
     * arrow keys change the volume.
     */
    private boolean seekBarVisible;
    // touch button centers on X axis for < >|
    private int leftButtonX;
    private int centerButtonX;
    private int rightButtonX;
    private int buttonY;
    // used for play buttons
    private int buttonWidth;
    /**
     * Public static. While true the loading screen shows "Starting..." in place of the title and
     * percentage; stop clears it.
     */
    public static boolean starting = false;
    /**
     * True after the user pauses with the play button. Seeks then skip scheduleResume, so playback
     * stays paused until play is pressed again.
     */
    private boolean timerActive;
    private volatile RefreshTask resumeTask = null;
    private volatile Timer resumeTimer = null;
    /**
     * -1 until setFrames runs; loadFrame wraps it to 0 when it reaches frameCount.
     */
    private int frameIndex = -1;
    private Image frameImage;
    private int frameCount = -1;

    /**
     * Order matters: loadImages must finish before the layout math, because every position below
     * is derived from image sizes and the font it loads.
     */
    public PlayerCanvas()
    {
        this.redrawPending = true;
        this.services = ServiceRegistry.getInstance();
        this.idleTicks = 6;
        this.loading = false;
        this.controlsHidden = true;
        this.mediaReady = false;
        this.needsClear = true;
        this.clearFrames = 0;
        this.pendingTask = null;
        this.refreshTimer = null;
        this.padding = 2;
        this.seekMode = 1;
        this.pendingSeek = false;
        this.lastActionTime = 0L;
        this.resumeTask = null;
        this.resumeTimer = null;


        // load and prepare drawing images, sizes, and positions for later drawing
        setFullScreenMode(true); // set full screen mode

        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.centerX = this.screenWidth / 2;
        loadImages();

        if (UIManager.getScreenHeight() < 240)
        {
            this.padding = 1;
        }
        this.fontHeight = font.getHeight();
        // Touches left of this x open the volume slider. Example: track 20 pixels wide and padding
        // 2 give 20 + 12 = 32.
        this.leftZoneX = sliderTrackImage.getWidth() + 6 * this.padding;
        this.gap = 4;
        this.sliderTrackWidth = screenWidth - (this.padding << 1);
        this.headerHeight = headerImage.getHeight();
        this.buttonWidth = playActiveImage.getWidth();
        this.bottomBarHeight = closeImage.getHeight() + (this.padding << 1);
        // Splits the vertical track into seven levels. Example: a 70-pixel track gives 10 pixels
        // per level; horizontalStep does the same for the horizontal fill.
        this.verticalStep = sliderTrackImage.getHeight() / 7;
        this.horizontalStep = sliderEndImage.getWidth() / 7;
        // Centers the start and end images as one unit. Example: centerX 120, end 70 and start 16
        // wide give sliderStartX 120 - 43 = 77 and sliderEndX 93.
        this.sliderStartX = this.centerX - ((sliderEndImage.getWidth() + sliderStartImage.getWidth()) / 2);
        this.sliderEndX = this.sliderStartX + sliderStartImage.getWidth();
        // Title line, header, gap, slider track, bottom bar and four paddings. Example: 16 + 10 +
        // 4 + 70 + 24 + 8 = 132 pixels.
        this.controlsHeight = this.fontHeight + this.headerHeight + this.gap + sliderTrackImage.getHeight() + this.bottomBarHeight + (this.padding * 4);
        this.trackWidth = screenWidth - (2 * this.padding);
        this.controlsTop = screenHeight - this.controlsHeight;
        // First row under the title and header, where the time badges and the progress bar or
        // horizontal slider are drawn.
        this.bottomRowY = this.controlsTop + this.fontHeight + this.headerHeight + this.padding;
        // Vertical middle of the area between the header gap and the screen bottom. Example:
        // height 320, controlsTop 188, font 16, header 10, gap 4 give (320 - 218) / 2 + 218 = 269.
        this.buttonY = (screenHeight - (controlsTop + fontHeight + headerHeight + gap)) / 2 + controlsTop + fontHeight + headerHeight + gap;
        this.centerButtonX = this.centerX;
        // The three buttons sit side by side, one button width apart, centered on the screen.
        this.leftButtonX = this.centerButtonX - this.buttonWidth;
        this.rightButtonX = this.centerButtonX + this.buttonWidth;


        this.backgroundColor = this.theme.getColor(ThemeConfig.playerBg);
        this.primaryColor = this.theme.getColor(ThemeConfig.playerBufferBg);
        // A theme value of -1 means not set, so the loading screen reuses the player colors.
        if (-1 == this.primaryColor)
        {
            this.primaryColor = this.backgroundColor;
        }
        this.highlightTextColor = this.theme.getColor(ThemeConfig.playerFg);
        this.textColor = this.theme.getColor(ThemeConfig.playerBufferFg);
        if (-1 == this.textColor)
        {
            this.textColor = this.highlightTextColor;
        }
        this.theme.getColor(ThemeConfig.playerFgDull);

        // The media player service fetched from the registry; paint looks it up again if it is
        // still null.
        player = (MediaPlayer) this.services.lookup("MinezoPlayerIntf");
        this.listeners = new Vector();
        this.utils = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
        this.repaintTimer = this.utils.createTimer();
        // From here on, each timer tick reaches onRetry.
        this.repaintTimer.setListener(this);
    }


    /**
     * Fills every image field from one sprite sheet. Any failure is swallowed, so a missing map or
     * bad record leaves the affected images null, and later code that reads their sizes then
     * fails.
     */
    private void loadImages()
    {
        int step;
        this.font = this.theme.getDefaultFont();
        Image sheet = ImageLoader.loadLocalizedImage("/all.png", true);
        Image strip = null;
        int index = 0;

        // load map and cache each image with dimensions listed in map.txt file
        InputStream stream = null;
        try
        {
            // The map is picked by screen size name. If the class lookup fails, stream stays null
            // and the read loop's exception is caught below.
            stream = Class.forName(getClass().getName()).getResourceAsStream("/" + UIManager.getScreenSizeName() + "/map.txt");
        }
        catch (ClassNotFoundException e)
        {
        }

        StringBuffer buffer = new StringBuffer();
        int sx = 0;
        int sy = 0;
        int sw = 0;
        int sh = 0;
        try
        {
            int read;
            // Reads byte by byte. Only a carriage return (13) ends a record, and the buffer then
            // starts the next one.
            while ((read = stream.read()) != -1)
            {
                buffer.append((char) read);
                if (read == 13)
                {
                    step = 0;
                    String line = buffer.toString();
                    buffer.delete(0, buffer.length());
                    // Each comma-terminated token fills x, y, width and height in turn; text after
                    // the last comma is ignored. Example: "10,20,30,40," gives a 30 by 40 cut at
                    // (10,20). Fields a record leaves out keep the previous record's values.
                    while (line.indexOf(',') != -1)
                    {
                        String token = line.substring(0, line.indexOf(','));
                        line = line.substring(line.indexOf(',') + 1);
                        switch (step)
                        {
                            case 0:
                                sx = Integer.parseInt(token.trim());
                                break;
                            case 1:
                                sy = Integer.parseInt(token.trim());
                                break;
                            case 2:
                                sw = Integer.parseInt(token.trim());
                                break;
                            case 3:
                                sh = Integer.parseInt(token.trim());
                                break;
                        }
                        step++;
                    }
                    try
                    {
                        // The record's position in the file alone decides which image it becomes;
                        // index advances even when a cut fails, so map order must match these
                        // cases.
                        switch (index)
                        {
                            case 0:
                                this.rewindActiveImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 1:
                                this.seekButtonImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 2:
                                this.headerImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 3:
                                strip = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 4:
                                this.sliderTrackImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 5:
                                this.verticalFillImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 6:
                                this.horizontalFillImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 7:
                                this.sliderEndImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 8:
                                this.closeImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 9:
                                this.rightControlImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 10:
                                this.leftControlImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 11:
                                this.backImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 12:
                                this.playActiveImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 13:
                                this.centerPlaceholderImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                            case 14:
                                this.sliderStartImage = Image.createImage(sheet, sx, sy, sw, sh, 0);
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    index++;
                }
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            stream.close();
        }
        catch (Exception e)
        {
        }

        // The strip holds equal-width columns. Example: 100 pixels wide gives five 20-pixel cuts,
        // and columns 0 to 3 become play, pause, forward and rewind.
        int[] steps = {0, 1, 2, 3, 4};
        int w = strip.getWidth() / steps.length;
        int h = strip.getHeight();
        for (int i = 0; i < steps.length; i++)
        {
            int pos = i * w;
            Image image = Image.createImage(strip, pos, 0, w, h, 0);
            int index2 = steps[i];
            switch (index2)
            {
                case 0:
                    playIcon = image;
                    break;
                case 1:
                    pauseIcon = image;
                    break;
                case 2:
                    forwardIcon = image;
                    break;
                case 3:
                    rewindIcon = image;
                    break;
            }
        }
    }


    /**
     * Makes the canvas available under a fixed service key and under the name from
     * ClassNameHolder.
     */
    public final void register()
    {
        this.services.register("MinezoPlayerScreenIntf", this);
        this.services.registerService(className, this, null);
    }


    public final Canvas getCanvas()
    {
        return this;
    }


    /**
     * Height left for video above the controls; the whole screen while they are hidden.
     */
    public final int getVideoAreaHeight()
    {
        if (this.controlsHidden)
        {
            return this.screenHeight;
        }

        return this.screenHeight - this.controlsHeight;
    }


    public final int getScreenHeight()
    {
        return this.screenHeight;
    }


    public final int getScreenWidth()
    {
        return this.screenWidth;
    }


    /**
     * Clearing mediaReady blocks seeks until playback is reported again.
     */
    public final void makeCurrent()
    {
        this.mediaReady = false;
        Display.getDisplay(AppCore.getInstance().getMidlet()).setCurrent(this);
    }


    public final void showNotify()
    {
        repaint();
    }


    public final void hideNotify()
    {
    }


    /**
     * Updates position and length from the player's metadata and draws the elapsed time, the total
     * time and, unless the volume slider is open, the progress bar. Any exception ends drawing
     * silently. For example, a missing "duroffset" makes parseInt throw, so no bar or badges
     * appear on that paint.
     */
    private final void drawPlaybackTime(Graphics graphics)
    {

        try
        {
            int dur = 0;
            this.mediaInfo = player.getMetadata();
            String duration = "0";
            if (null != this.mediaInfo)
            {
                if (!this.paused && null != this.mediaInfo.get("mediatime"))
                {
                    this.mediaPosition = Integer.parseInt((String) this.mediaInfo.get("mediatime"));
                }

                // The offset is added to the reported time. Example: mediatime 30 and duroffset
                // 120 show 150 seconds as "02:30".
                dur = Integer.parseInt((String) this.mediaInfo.get("duroffset"));
                if (this.mediaPosition > 0 && (null != this.mediaInfo.get("mediatime")))
                {
                    if (!this.paused)
                    {
                        this.mediaPosition += dur;
                    }

                    duration = formatTime(this.mediaPosition * 1000);
                }

                if (null == duration || duration.equals("null") || duration.length() <= 0)
                {
                    duration = "00:00";
                }

                if (!this.paused)
                {
                    // Expects an Integer here, not the String used for the other keys; a different
                    // type throws and skips the rest of the drawing.
                    this.mediaLength = ((Integer) this.mediaInfo.get("media.len")).intValue();
                }
            }
            if (!this.seekBarVisible)
            {
                drawProgressBar(graphics, this.mediaPosition, this.mediaLength, (this.screenWidth - this.sliderTrackWidth) / 2, this.bottomRowY, this.sliderTrackWidth, true);
            }
            Image i1 = ImageLoader.buildBadge(duration, 5);
            // Anchor 36 is BOTTOM|LEFT, so the badge sits just above the row on the left; anchor
            // 40 below is BOTTOM|RIGHT.
            graphics.drawImage(i1, 2 * this.padding, this.bottomRowY - this.padding, 36);

            String totalLength = formatTime(this.mediaLength * 1000);
            i1 = ImageLoader.buildBadge(totalLength, 5);
            graphics.drawImage(i1, this.screenWidth - (2 * this.padding), this.bottomRowY - this.padding, 40);
        }
        catch (Exception e)
        {
        }

    }


    /**
     * Builds mm:ss and zero-pads each part to two digits; minutes are not wrapped at an hour.
     * Examples: 65000 gives "01:05", and 3725000 gives 62 minutes 5 seconds, "62:05".
     */
    private static String formatTime(int millis)
    {
        int minutes = millis / 60000;
        int seconds = millis / 1000 % 60;
        int secondWidth = Integer.toString(seconds).length();
        int minuteWidth = Integer.toString(minutes).length();
        String formatted;
        if (secondWidth == 1 && minuteWidth == 1)
        {
            formatted = new StringBuffer().append("0").append(minutes).append(":").append("0").append(seconds).toString();
        }
        else if (secondWidth == 1)
        {
            formatted = new StringBuffer().append(minutes).append(":").append("0").append(seconds).toString();
        }
        else if (minuteWidth == 1)
        {
            formatted = new StringBuffer().append("0").append(minutes).append(":").append(seconds).toString();
        }
        else
        {
            formatted = new StringBuffer().append(minutes).append(":").append(seconds).toString();
        }

        return formatted;
    }


    /**
     * Draws in layers: an optional background flood, the control panel when visible, and the
     * loading screen on top while loading. The loading branch also forces the controls visible and
     * keeps the repaint timer running.
     */
    public final void paint(Graphics g)
    {

        // Fills a square of the larger side so both orientations are covered. clearFrames counts
        // these passes, so the fill stops after five until a reset sets it to 0.
        if (this.needsClear && this.clearFrames < 5)
        {
            g.setColor(this.backgroundColor);
            if (this.screenWidth > this.screenHeight)
            {
                g.fillRect(0, 0, this.screenWidth, this.screenWidth);
            }
            else
            {
                g.fillRect(0, 0, this.screenHeight, this.screenHeight);
            }
            if (this.clearFrames > 5)
            {
                this.needsClear = false;
            }
            else
            {
                this.clearFrames++;
            }
        }
        if (!this.controlsHidden)
        {
            this.startedPaint=false;
            // For audio-only media, the current frame image is centered in the area above the
            // panel; anchor 3 is HCENTER|VCENTER.
            if (isAudioOnly() && frameImage != null)
            {
                g.drawImage(this.frameImage, this.centerX, this.controlsTop / 2, 3);
            }


            int top = this.controlsTop;
            g.setColor(this.backgroundColor);
            g.fillRect(0, this.controlsTop, this.screenWidth, this.controlsHeight);


            // Anchor 17 (TOP|HCENTER) centers the title across the track width at the top of the
            // panel.
            drawTitle(g, true, this.padding + this.trackWidth / 2, top, true);
            g.drawImage(this.headerImage, this.screenWidth / 2, this.controlsTop + this.fontHeight, 17);
            drawPlaybackTime(g);
            // drawSlider chooses horizontal or vertical layout itself; the playback buttons are
            // drawn only while the volume slider is closed.
            if (this.seekBarVisible)
            {

                drawSlider(g);
            }
            else
            {
                drawSlider(g);
                // draw disabled center buttons
                g.drawImage(this.seekButtonImage, this.leftButtonX, this.buttonY, 3);
                g.drawImage(this.centerPlaceholderImage, this.centerButtonX, this.buttonY, 3);
                g.drawImage(this.seekButtonImage, this.rightButtonX, this.buttonY, 3);
                // draw active button
                switch (this.seekMode)
                {
                    case 0:
                        g.drawImage(this.rewindActiveImage, this.leftButtonX, this.buttonY, 3);
                        break;
                    case 1:
                        g.drawImage(this.playActiveImage, this.centerButtonX, this.buttonY, 3);
                        break;
                    case 2:
                        g.drawImage(this.rewindActiveImage, this.rightButtonX, this.buttonY, 3);
                        break;
                }
                g.drawImage(rewindIcon, this.leftButtonX, this.buttonY, 3);
                // The center icon shows the action a press would take: play while paused, pause
                // while playing.
                if (this.paused)
                {
                    g.drawImage(playIcon, this.centerButtonX, this.buttonY, 3);
                }
                else
                {
                    g.drawImage(pauseIcon, this.centerButtonX, this.buttonY, 3);
                }
                g.drawImage(forwardIcon, this.rightButtonX, this.buttonY, 3);
            }
            drawControls(g, true);
        }
        if (this.loading)
        {

            if (!this.startedPaint)
            {
                this.startedPaint = true;
                this.startTime = System.currentTimeMillis();
            }
            if (this.loading)
            {
                if (player == null)
                player = (MediaPlayer) this.services.lookup("MinezoPlayerIntf");
                if (player.isEnded())
                {
                MediaPlayer c = player;
                 }
                // Forces the controls visible and sets needsClear to false, so the background
                // flood stops while the loading screen is up.
                this.controlsHidden = false;
                this.needsClear = controlsHidden;
                if (player == null)
                player = (MediaPlayer) this.services.lookup("MinezoPlayerIntf");
                // Until playback is reported, loading stays set; afterwards the player leaves
                // full-screen so the video fits above the controls.
                if (!this.mediaReady)
                {
                    this.loading = true;
                }
                else
                {
                    player.setFullScreen(controlsHidden);
                }
                player.layoutVideo();
                this.seekBarVisible = false; // makes sure there is no slider before loading starts
                g.setColor(this.primaryColor);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                // The background image is rebuilt on every loading paint and drawn with its left
                // edge at x equal to its own width (anchor 20, TOP|LEFT).
                this.bufferImage = this.theme.buildBackgroundImage(this.primaryColor);
                g.drawImage(this.bufferImage, this.bufferImage.getWidth(), 2, 20);
                if (ChannelCache.current == null)
                {
                }
                // Text starts two font lines above the vertical middle of the screen.
                int top = this.screenHeight / 2 - 2 * this.fontHeight;
                int cx = this.centerX;
                // Needs streamHandler from addView; without it this throws, and paint does not
                // catch the exception.
                int percent = this.streamHandler.getDownloadPercent();
                int barWidth;
                if (starting)
                {
                    g.setFont(this.font);
                    g.setColor(this.textColor);
                    g.drawString("Starting...", cx, top + this.padding / 2, 17);
                    int gap = this.fontHeight;
                    barWidth = this.padding;
                }
                else
                {
                    // drawTitle returns the y just below the last title line, where the percentage
                    // goes.
                    int y = drawTitle(g, false, cx, top, false);
                    String suffix = "";
                    // A negative percentage is treated as unknown and shows as an empty string.
                    if (percent >= 0)
                    {
                        suffix = percent + "%";
                    }
                    g.drawString(suffix, this.centerX, y, 17);

                    y += this.fontHeight;
                    // The buffer bar spans 80% of the width. Example: 240 pixels gives a 192-pixel
                    // bar starting at x 24.
                    barWidth = this.screenWidth * 80 / 100;
                    drawProgressBar(g, percent, 100, (this.screenWidth - barWidth) / 2, y + this.padding * 2, barWidth, false);
                }
                final long now = System.currentTimeMillis();

                // The timer keeps ticking while loading, and onRetry repaints each second so the
                // percentage stays current.
                if ((!this.repaintTimer.isRunning()) && this.loading)
                {
                    this.repaintTimer.schedule(500L, 1000L);
                }
                this.redrawPending = false;
            }
            else if (!this.redrawPending)
            {
                this.redrawPending = true;
            }
            // Only the close icon is offered on the loading screen.
            drawControls(g, false);
        }
        else
        {
            this.startedPaint = false;
        }

    }


    /**
     * Fill width is width times value over maximum, rounded. Example: width 200, value 30, maximum
     * 120 gives 50 pixels. completed picks the playback color over the buffer color; the outline
     * is always drawn.
     */
    private final void drawProgressBar(Graphics g, int value, int maximum, int x, int y, int width, boolean completed)
    {
        try
        {
            int percent = (int) Action.round(width * ((double) value / maximum));
            if (percent > 0)
            {
                g.setColor(this.theme.getColor(ThemeConfig.playerProgressGrad1));
                if (!completed)
                {
                    g.setColor(this.theme.getColor(ThemeConfig.playerBufferGrad1));
                }
                g.fillRect(x, y, percent, this.gap);
            }
        }
        catch (Exception e)
        {
        }

        g.setColor(this.theme.getColor(ThemeConfig.playerBarBg));
        // drawRect covers one pixel more than its size, so gap - 1 matches the fill height.
        g.drawRect(x, y, width, this.gap - 1);
    }


    /**
     * Draws the clip title and returns the y below it. With no title it only advances one line.
     * Long titles are truncated (player mode, video only) or wrapped, and in player mode a wrapped
     * block is moved up so it ends near titleY. Example: three lines, font 16, padding 2 move it
     * up 2 * 20 + 4 = 44 pixels.
     */
    private final int drawTitle(Graphics g, boolean secondTime, int titleX, int titleY, boolean playerMode)
    {
        String title = getTitle(playerMode);
        if (title == null)
        {
            titleY += this.fontHeight + this.padding;
            return titleY;
        }
        if (true == secondTime && !isAudioOnly())
        {
            title = TextUtils.truncate(title, this.font, this.trackWidth - this.padding * 4);
        }
        g.setFont(this.font);
        if (playerMode)
        {
            g.setColor(this.highlightTextColor);
        }
        else
        {
            g.setColor(this.textColor);
        }
        // One line is used only when the title fits within the track width less one padding.
        if (this.font.stringWidth(title) < this.trackWidth - this.padding)
        {
            g.drawString(title, titleX, titleY, 17);
            titleY += this.fontHeight + 2;
        }
        else
        {
            String[] lines = TextItem.wrap(this.font, title, this.trackWidth);
            if (playerMode)
            {
                titleY = titleY - (lines.length - 1) * (this.fontHeight + 2 * this.padding) - 2 * this.padding;
            }
            for (int i = 0; i < lines.length; i++)
            {
                g.drawString(lines[i], titleX, titleY + this.padding / 2, 17);
                titleY += this.fontHeight + 2;
            }
        }
        return titleY;
    }


    /**
     * Draws the volume level either horizontally beside the slider start image or as a vertical
     * track above the bottom bar. The saved level is read once, and negative levels are drawn as
     * 0.
     */
    private final void drawSlider(Graphics g)
    {
        if (firstLoad)
        {
            this.sliderValue = DataLoader.getInstance(AppCore.getInstance()).getSteps();
            firstLoad = false;
        }
        if (this.sliderValue < 0)
        {
            this.sliderValue = 0;
        }
        if (this.seekBarVisible)
        {
            g.drawImage(this.sliderStartImage, this.sliderStartX, this.bottomRowY, 20);
            g.drawImage(this.sliderEndImage, this.sliderEndX, this.bottomRowY, 20);
            int width = this.sliderValue * this.horizontalStep;
            // Image.createImage rejects a zero width, so an empty level is drawn as 1 pixel; the
            // vertical case does the same for height.
            if (width <= 0)
            {
                width = 1;
            }
            else if (width > this.sliderEndImage.getWidth())
            {
                width = this.sliderTrackImage.getWidth();
            }
            Image image = Image.createImage(this.horizontalFillImage, 0, 0, width, this.horizontalFillImage.getHeight(), 0);
            g.drawImage(image, this.sliderEndX, this.bottomRowY, 20);
        }
        else
        {
            g.drawImage(this.sliderTrackImage, this.padding << 1, this.screenHeight - this.bottomBarHeight - this.padding, 36);
            int height = this.sliderValue * this.verticalStep;
            if (height <= 0)
            {
                height = 1;
            }
            else if (height > this.sliderTrackImage.getHeight())
            {
                height = this.sliderTrackImage.getHeight();
            }
            // Crops from the bottom of the fill image so the level rises from the track bottom.
            // Example: track 70, level 3, step 10 gives height 30 cut from y 40. Anchor 36 puts it
            // bottom-left just above the bottom bar.
            Image img = Image.createImage(this.verticalFillImage, 0, this.sliderTrackImage.getHeight() - height, this.sliderTrackImage.getWidth(), height, 0);
            g.drawImage(img, this.padding << 1, this.screenHeight - this.bottomBarHeight - this.padding, 36);
        }
    }


    /**
     * Launches BackgroundThread, which onResult handles separately. It runs on the first call or
     * once 10 seconds have passed since the last launch; if starting the thread throws, the player
     * is closed.
     */
    private void startPlayer()
    {
        if ((!playerLaunched) || (System.currentTimeMillis() - this.lastActionTime > 10000L))
        {
            if (exitRequested == false)
            { // resets only if its from normal player click
                this.frameIndex = -1;
                this.frameCount = -1;
                resetProgress();
            }

            // Marked before the thread starts, so a second press within the window is ignored.
            playerLaunched = true;
            this.lastActionTime = System.currentTimeMillis();
            try
            {
                new BackgroundThread(this).start();
            }

            catch (Exception e)
            {
                if (player != null)
                {
                    try
                    {
                        player.close();
                    }
                    catch (Exception e1)
                    {
                    }
                }
            }
        }
    }


    /**
     * Keeps the controls on screen while paused and tells every listener.
     */
    private final void pausePlayback()
    {
        this.paused = true;
        this.controlsHidden = false;
        notifyListeners("pause");
    }


    /**
     * With a seek pending, the current clip is re-inserted at the front of the stream at
     * mediaPosition and the stream restarts, and listeners get no "resume". Without one, listeners
     * are told to resume.
     */
    private final void resumePlayback()
    {
        this.paused = false;
        this.mediaReady = true;
        if (this.pendingSeek)
        {
            this.pendingSeek = false;
            if (null != this.mediaInfo)
            {
                ClipData videoClip = (ClipData) this.mediaInfo.get("clip");
                if (videoClip != null)
                {
                    try
                    {
                        this.streamHandler.insertAt(0, videoClip, this.mediaPosition);
                        this.streamHandler.restart();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // After a seek is applied, the highlight returns to the play button.
            this.seekMode = 1;
        }
        else
        {
            notifyListeners("resume");
        }
    }


    /**
     * Only video goes full-screen and stops the idle timer; audio-only keeps its panel. Either way
     * the volume slider closes and the screen repaints.
     */
    private final void hideControls()
    {
        if (!isAudioOnly())
        {
            this.controlsHidden = true;
            this.needsClear = controlsHidden;
            this.clearFrames = 0;
            player.setFullScreen(controlsHidden);
            player.layoutVideo();
            if (this.repaintTimer.isRunning())
            {
                this.repaintTimer.cancel();
            }
        }
        this.seekBarVisible = false;

        repaint();
    }


    /**
     * Restores six idle ticks and starts the timer if it was stopped, so the auto-hide countdown
     * begins again.
     */
    private final void resetIdleTimer()
    {
        this.idleTicks = 6;
        if (false == this.repaintTimer.isRunning())
        {
            this.repaintTimer.schedule(500L, 1000L);
        }
    }

    /**
     * For audio-only media, revealing the controls also moves to the next frame image.
     */
    public final void revealControls()
    {
        showControls();
        if (isAudioOnly())
        {
            loadFrame();
        }
    }


    /**
     * Shows the panel, shrinks the video above it, restarts the idle countdown and schedules a
     * background flood.
     */
    private final void showControls()
    {
        this.controlsHidden = false;
        this.needsClear = true;
        this.clearFrames = 0;
        player.setFullScreen(this.controlsHidden);
        player.layoutVideo();
        resetIdleTimer();
        repaint();
    }


    /**
     * Fetches the stream service again on every call; a listener already present is not added
     * twice.
     */
    public final void addView(ViewListener view)
    {
        this.streamHandler = (SessionInfo) this.services.lookup("StreamAppIntf");
        synchronized (this)
        {
            if (!this.listeners.contains(view))
            {
                this.listeners.addElement(view);
            }
        }
    }


    /**
     * Maps event names to listener calls: "pause", "resume" and "back" call onPause, onResume and
     * onBack, "fitscreen" calls onFitScreen, "origsize" calls onOriginalSize. A listener that throws
     * stops delivery to the rest.
     */
    private final void notifyListeners(String event)
    {
        if (this.listeners == null || this.listeners.isEmpty() || this.listeners.size() <= 0)
        {
            return;
        }
        try
        {
            // A listener that throws stops delivery to the rest; the exception is swallowed.
            for (Enumeration elements = this.listeners.elements(); elements.hasMoreElements(); )
            {
                ViewListener listener = (ViewListener) elements.nextElement();
                if (event.equals("pause"))
                {
                    listener.onPause();
                }
                else if (event.equals("resume"))
                {
                    listener.onResume();
                }
                else if (event.equals("fitscreen"))
                {
                    listener.onFitScreen();
                }
                else if (event.equals("origsize"))
                {
                    listener.onOriginalSize();
                }
                else if (event.equals("back"))
                {
                    // stop() runs once per listener before each onBack.
                    stop();
                    listener.onBack();
                }
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Synchronized on this, the same lock addView uses.
     */
    public final void removeView(ViewListener view)
    {
        synchronized (this)
        {
            if (this.listeners.contains(view))
            {
                this.listeners.removeElement(view);
            }
        }
    }


    /**
     * Runs once per timer tick. After six idle ticks it hides the controls, but only if they are
     * shown, media is ready and playing, and nothing is loading.
     */
    public final void onRetry(Object cookie)
    {
        if (this.idleTicks > 0)
        {
            this.idleTicks -= 1;
        }

        if ((this.idleTicks == 0) && (!this.controlsHidden) && (this.mediaReady) && (!this.paused) && (!this.loading))
        {
            try
            {
                hideControls();
            }
            catch (Exception e)
            {
            }
        }
        // Once idle and not loading, video stops the timer, and showControls restarts it later.
        // Audio-only media or an active load keeps repainting every second so the time and
        // percentage advance.
        if ((!this.loading) && (this.idleTicks == 0) && (!isAudioOnly()))
        {
            if (this.repaintTimer.isRunning())
            {
                this.repaintTimer.cancel();
            }
            return;
        }

            repaint();

    }


    /**
     * Player mode reads the clip from current metadata; otherwise from the stream's last request.
     * Any missing link throws and returns null, which drawTitle treats as no title.
     */
    private final String getTitle(boolean playerMode)
    {
        try
        {
            ClipData videoClip;
            if (playerMode)
            {
                ParamMap mediaInfo = player.getMetadata();
                videoClip = (ClipData) mediaInfo.get("clip");
            }
            else
            {
                videoClip = (ClipData) this.streamHandler.getLastRequest().get("clip");
            }
            return (String) videoClip.get("title");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The loading screen appears on the next paint.
     */
    public final void showLoading()
    {
        this.loading = true;
        repaint();
    }


    /**
     * Clears both the static starting flag and loading, stops the idle timer, and floods the
     * background on the next five paints.
     */
    public final void stop()
    {
        this.starting = false;
        this.loading = false;
        if (this.repaintTimer.isRunning())
        {
            this.repaintTimer.cancel();
        }
        this.needsClear = true;
        this.clearFrames = 0;
        repaint();
    }


    /**
     * Resets position to zero and removes the current clip from the stream; a failed removal is
     * ignored.
     */
    public final void finishClip()
    {
        ClipData videoClip;
        this.mediaPosition = 0;
        if (null != this.mediaInfo)
        {
            videoClip = (ClipData) this.mediaInfo.get("clip");
            if (videoClip != null)
            {
                try
                {
                    this.streamHandler.removeItem(videoClip);
                }
                catch (Exception e)
                {
                }
            }
        }
    }


    /**
     * Called when playback really starts: seeks become possible, the loading screen goes away and
     * the idle countdown begins.
     */
    public final void markPlaying()
    {
        this.mediaReady = true;
        this.paused = false;
        this.loading = false;
        resetIdleTimer();
    }


    /**
     * The first key while hidden only reveals the controls. Any other key also restarts the idle
     * countdown before being handled, and star hides the controls at once.
     */
    public final void keyPressed(int code)
    {
        if (this.controlsHidden)
        {
            showControls();
            return;
        }
        showControls();

        // the star key hides the controls
        if (code == Canvas.KEY_STAR)
        {
            hideControls();
            return;
        }
        int ACTION = -22; // used to transform device keys into generic keys , to get direct access to standard game actions table
        // Codes -22 and -7 fold into one action and -21 and -6 into another, 13 becomes FIRE, and
        // other keys go through getGameAction.
        switch (code)
        {
            case -22:
            case -7:
                ACTION = -22;
                break;
            case -21:
            case -6:
                ACTION = -21;
                break;
            case 13:
                ACTION = Canvas.FIRE;
                break;
            default:
                ACTION = this.getGameAction(code);
        }

        int action = ACTION;
        if (this.seekBarVisible)
        {
            // Volume slider open: game actions 1 (UP) and 5 (RIGHT) raise the volume, DOWN and
            // LEFT lower it, and 8 (FIRE) or either folded soft-key action closes the slider.
            switch (action)
            {
                case -22:
                case -21:
                    this.seekBarVisible = false;
                    break;
                case 1:
                case 5:

                    player.volumeUp();
                    this.sliderValue += 1;
                    // Level stays within 1 to 7 on the way up. Example: 7 plus 1 becomes 8 and is
                    // set back to 7, with no immediate repaint.
                    if (this.sliderValue <= 0)
                    {
                        this.sliderValue = 1;
                    }
                    else if (this.sliderValue > 7)
                    {
                        this.sliderValue = 7;
                    }
                    else
                    {
                        repaint();
                        serviceRepaints();
                    }
                    break;
                case Canvas.DOWN:
                case Canvas.LEFT:

                    player.volumeDown();
                    this.sliderValue -= 1;
                    // Going down the level may reach -1; drawSlider draws any negative level as 0.
                    if (this.sliderValue < -1)
                    {
                        this.sliderValue = -1;
                    }
                    else
                    {
                        repaint();
                        serviceRepaints();

                    }
                    break;
                case 8:
                    this.seekBarVisible = false;
                    break;
            }
            repaint();
        }
        else
        {
            // Slider closed: -22 launches the player, -21 launches it with exitRequested set (not
            // while loading), UP or DOWN opens the slider, LEFT or RIGHT seeks one minute, and
            // FIRE runs seekStep for the current mode.
            switch (action)
            {
                case -22:
                    startPlayer();
                    break;
                case -21:
                    if (!this.loading)
                    {
                        this.exitRequested = true;
                        startPlayer();
                    }
                    break;
                case UP:
                    if (!this.loading)
                        this.seekBarVisible = true;
                    break;
                case Canvas.LEFT:
                    // Mode 0 or 2 goes to a RepaintTask on its own thread, then the seek runs;
                    // return skips the final repaint.
                    runAsync(0);
                    seekBy(false);
                    return;
                case Canvas.RIGHT:
                    runAsync(2);
                    seekBy(true);
                    return;
                case Canvas.DOWN:
                    if (!this.loading)
                        this.seekBarVisible = true;
                    return;
                case 8: //  key center
                    seekStep();
                    return;
            }
        }
        repaint();
    }


    /**
     * Needs player to be set; the constructor looks it up.
     */
    private boolean isAudioOnly()
    {
        return player.isAudioOnly();
    }

    /**
     * Maps touches to screen zones in the order shown, and any exception is swallowed. A touch on
     * hidden controls with nothing loading only reveals them; every other touch also restarts the
     * idle countdown and ends with a repaint.
     */
    protected final void pointerPressed(int x, int y)
    {
        try
        {
            if (this.controlsHidden && !this.loading)
            {
                showControls();
                return;
            }
            showControls();
            if (this.seekBarVisible)
            {
                // With the slider open, a tap above the panel closes the slider if paused, or
                // hides the controls if playing; a tap in the bottom bar closes it.
                if (y < this.controlsTop && !this.loading)
                {
                    if (this.paused)
                    {
                        this.seekBarVisible = false;
                    }
                    else
                    {
                        hideControls();
                    }
                }
                else
                {
                    if (y > this.screenHeight - this.bottomBarHeight)
                    {
                        this.seekBarVisible = false;
                    }
                    else
                    {
                        if (x > this.sliderEndX)
                        {
                            // The level comes from the distance past the start image. Example: x
                            // 130, sliderEndX 93, step 10 gives 37 / 10 + 1 = 4, capped at 7. A
                            // tap on or left of sliderEndX mutes to 0.
                            int sliderRight = x - this.sliderEndX;

                            int value = sliderRight / this.horizontalStep;
                            value += 1;
                            if (value > 7)
                            {
                                value = 7;
                            }
                            this.sliderValue = value;
                            player.setVolumeSteps(value);
                        }
                        else
                        {
                            this.sliderValue = 0;
                            player.setVolumeSteps(this.sliderValue);
                        }

                        int width = this.sliderValue * this.horizontalStep;
                        if ((width > 0))
                        {
                            if (width > this.sliderEndImage.getWidth())
                            {
                                this.sliderTrackImage.getWidth();
                            }
                        }

                    }
                }
            }
            else
            {
                // Slider closed: a tap above the panel plays when paused and hides the controls
                // when playing.
                if (y < this.controlsTop && !this.loading)
                {
                    if (this.paused)
                    {
                        this.seekMode = 1;
                        seekStep();
                    }
                    else
                    {
                        hideControls();
                    }
                }
                else
                {
                    // While loading, only the right half of the bottom bar responds, by launching
                    // the player.
                    if (this.loading)
                    {
                        if (y > this.screenHeight - this.bottomBarHeight)
                        {
                            if (x > this.centerX)
                            {
                                startPlayer();
                            }
                        }
                        return;
                    }
                    // Bottom-bar corners: the right one launches the player, the left one launches
                    // it with exitRequested set.
                    if ((y > this.screenHeight - this.bottomBarHeight) && ((x < this.padding + this.leftControlImage.getWidth()) || (x > this.screenWidth - this.padding - this.closeImage.getWidth())))
                    {
                        if (x > this.screenWidth - this.padding - this.closeImage.getWidth())
                        {
                            startPlayer();
                        }
                        else if (x < this.padding + this.leftControlImage.getWidth())
                        {
                            this.exitRequested = true;
                            startPlayer();
                        }
                    }
                    else
                    {
                        // The left strip opens the volume slider. Taps left of the center button's
                        // half-width rewind, taps right of it go forward, and taps on it toggle
                        // play.
                        if (x < this.leftZoneX)
                        {
                            this.seekBarVisible = true;
                        }
                        else
                        {
                            if (x < this.centerButtonX - this.buttonWidth / 2)
                            {
                                runAsync(0);
                                seekBy(false);
                            }
                            else if (x > this.centerButtonX + this.buttonWidth / 2)
                            {
                                runAsync(2);
                                seekBy(true);
                            }
                            else
                            {
                                this.seekMode = 1;
                                seekStep();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        repaint();
    }


    /**
     * Carries out the highlighted button's action. Rewind and forward pause, move by a minute and
     * arm a restart; play toggles pause and resume.
     */
    private final void seekStep()
    {
        switch (this.seekMode)
        {
            case 0:
                if (this.mediaReady)
                {
                    // timerActive is cleared before pausing, so the scheduleResume call below always
                    // runs after a seek.
                    if (!this.paused)
                    {
                        this.paused = true;
                        this.timerActive = false;
                        pausePlayback();
                    }
                    // Moves back to the previous whole minute and then one more minute. Example:
                    // 150 gives 150 - 60 - 30 = 60, and 121 gives 60 by the else branch; the +1
                    // below makes both 61.
                    if (this.mediaPosition % 60 > 1)
                    {
                        this.mediaPosition = this.mediaPosition - 60 - this.mediaPosition % 60;
                    }
                    else
                    {
                        this.mediaPosition -= 60 + this.mediaPosition % 60;
                    }
                    if (this.mediaPosition < 0)
                    {
                        this.mediaPosition = 0;
                    }
                    // The added second keeps the position above zero, which drawPlaybackTime needs
                    // before it formats the elapsed time.
                    this.mediaPosition += 1;
                    this.pendingSeek = true;
                    if (!this.timerActive)
                    {
                        scheduleResume();
                    }

                }
                break;
            case 1:
                if (this.paused)
                {
                    // Clearing timerActive on resume means the next seek starts the four-second
                    // restart again.
                    this.timerActive = false;
                    resumePlayback();
                }
                else
                {
                    this.timerActive = true;
                    pausePlayback();
                }
                repaint();
                break;
            case 2:
                if (this.mediaReady)
                {
                    if (!this.paused)
                    {
                        this.paused = true;
                        this.timerActive = false;
                        pausePlayback();
                    }
                    // Moves to the next whole minute. Example: 150 gives 180, and 120 gives 180
                    // through the else branch; then +1 makes 181, capped at mediaLength.
                    if (this.mediaPosition % 60 > 0)
                    {
                        this.mediaPosition += (60 - this.mediaPosition % 60);
                    }
                    else
                    {
                        this.mediaPosition += 60;
                    }
                    this.mediaPosition += 1;
                    if (this.mediaPosition > this.mediaLength)
                    {
                        this.mediaPosition = this.mediaLength;
                    }
                    this.pendingSeek = true;
                    if (!this.timerActive)
                    {
                        scheduleResume();
                    }

                }
                break;
        }
        repaint();
    }


    /**
     * Same minute-stepping as seekStep's rewind and forward cases, but seekMode is left unchanged.
     */
    private void seekBy(boolean forward)
    {
        if (forward)
        {
            if (this.mediaReady)
            {
                if (!this.paused)
                {
                    this.paused = true;
                    this.timerActive = false;
                    pausePlayback();
                }
                if (this.mediaPosition % 60 > 0)
                {
                    this.mediaPosition += (60 - this.mediaPosition % 60);
                }
                else
                {
                    this.mediaPosition += 60;
                }
                this.mediaPosition += 1;
                if (this.mediaPosition > this.mediaLength)
                {
                    this.mediaPosition = this.mediaLength;
                }
                this.pendingSeek = true;
                if (!this.timerActive)
                {
                    scheduleResume();
                }
            }
        }
        else if (this.mediaReady)
        {
            if (!this.paused)
            {
                this.paused = true;
                this.timerActive = false;
                pausePlayback();
            }
            if (this.mediaPosition % 60 > 1)
            {
                this.mediaPosition = this.mediaPosition - 60 - this.mediaPosition % 60;
            }
            else
            {
                this.mediaPosition -= 60 + this.mediaPosition % 60;
            }
            if (this.mediaPosition < 0)
            {
                this.mediaPosition = 0;
            }
            this.mediaPosition += 1;
            this.pendingSeek = true;
            if (!this.timerActive)
            {
                scheduleResume();
            }
        }
    }


    /**
     * Cancels any earlier timer and task, so only the last seek's restart runs, 4000 ms after the
     * last press; rapid presses add minutes and restart once. A new Timer is needed because a
     * cancelled java.util.Timer cannot schedule again.
     */
    private final void scheduleResume()
    {
        if (this.resumeTimer != null)
        {
            synchronized (this.resumeTimer)
            {
                this.resumeTimer.cancel();
            }
            this.resumeTimer = null;
        }
        if (this.resumeTask != null)
        {
            this.resumeTask.cancel();
            this.resumeTask = null;
        }
        this.resumeTask = new RefreshTask(this);
        this.resumeTimer = new Timer();
        synchronized (this.resumeTimer)
        {
            this.resumeTimer.schedule(this.resumeTask, 4000L);
        }
    }


    /**
     * Soft-key icons along the bottom. With the panel up it draws a centered back icon (anchor 33,
     * BOTTOM|HCENTER) when the slider is open, otherwise the left and right corner images; the
     * loading screen gets only the bottom-right close icon.
     */
    private final void drawControls(Graphics g, boolean showControls)
    {
        if (showControls)
        {

            if (this.seekBarVisible)
            {
                g.drawImage(this.backImage, this.centerX, this.screenHeight - this.padding, 33);
                return;
            }
            g.drawImage(this.leftControlImage, this.padding, this.screenHeight - this.padding, 36);
            g.drawImage(this.rightControlImage, this.screenWidth - this.padding, this.screenHeight - this.padding, 40);
            return;
        }
        g.drawImage(this.closeImage, this.screenWidth - this.padding, this.screenHeight - this.padding, 40);
    }

    // loads the frame image shown above the controls
    private void loadFrame()
    {

        // Wraps to the first image at the end. Example: frameCount 3 and frameIndex 3 give 0, and
        // the initial -1 and -1 also give 0.
        if (frameIndex >= frameCount)
        {
            frameIndex = 0;
        }
        AppCore app = AppCore.getInstance();
        // The image comes from whichever screen type the app runs; other types get the large
        // loading image.
        switch (app.getFeatures().getScreenType())
        {
            case 1:
                this.frameImage = app.getChannelMenu().getItemImage(frameIndex);
                break;
            case 2:
                this.frameImage = app.getHomeScreen().getTileImage(frameIndex);
                break;
            case 3:
                this.frameImage = app.getExtrasScreen().getImageAt(frameIndex);
                break;
            default:
                this.frameImage = ImageLoader.getLargeLoadingImage();
        }

        resetProgress();

        // Advances after loading, so the next reveal shows the following image.
        frameIndex += 1;


    }

    /**
     * Stores the position and count from the caller and shows that frame at once, clearing any
     * prior progress.
     */
    public void setFrames(int index, int total)
    {
        this.frameCount = total;
        this.frameIndex = index;
        loadFrame();

    }


    private void resetProgress()
    {
        this.mediaLength = 0;  // reseting media properties to clear prior progress
        this.mediaPosition = 0;
    }

    /**
     * Each call starts a new thread running RepaintTask with the pressed button's mode.
     */
    private void runAsync(int buttonMode)
    {
        Runnable r = new RepaintTask(this, buttonMode);
        new Thread(r).start();

    }

    /**
     * Stream states, which the app hands to the player screen. A stop the user asked for (the
     * "back" that BackgroundThread sends) returns to the screen the clip was chosen from. A failure
     * is retried while the stream allows it; a stop or failure that ends the stream shows its
     * message first: the refused transfer's, or the one the stream manager gives.
     */
    public final void onResult(Object result, int code)
    {
        // Only codes 2 and 6 are acted on; every other state is ignored.
        if ((code != 2) && (code != 6))
        {
            return;
        }
        String message = null;
        // Only a ParamMap result from a thread other than BackgroundThread can carry a message;
        // results on BackgroundThread go straight to leave.
        if ((result instanceof ParamMap) && !(Thread.currentThread() instanceof BackgroundThread))
        {
            CoreManager core = AppCore.getInstance().getServerClient();
            if ((code == 6) && core.shouldRetry(result))
            {
                core.restartStream(result);
                return;
            }
            Exception e = (Exception) ((ParamMap) result).get("exception");
            message = (String) ((ParamMap) result).get("msg");
            if ((code == 6) || (e instanceof TransferException) || (e instanceof CodecException))
            {
                // For these cases the exception text replaces "msg"; with no exception the message
                // is null and the screen leaves with no alert.
                message = (e == null) ? null : ((e.getMessage() != null) ? e.getMessage() : e.toString());
            }
        }
        if (message == null)
        {
            leave();
        }
        else
        {
            new AlertScreen("Error!", message, null, "Ok", new AlertListener()
            {
                // Closing the alert with its button returns to the previous screen; the other
                // answer does nothing.
                public void onAlertYes(int type)
                {
                    leave();
                }

                public void onAlertNo(int type)
                {
                }
            }, 0).show();
        }
    }

    /**
     * Returns to the pending permission screen if there is one, otherwise to the home screen.
     */
    private static void leave()
    {
        if (PermissionCallback.getCurrent() != null)
        {
            PermissionCallback.getCurrent().show();
        }
        else
        {
            AppCore.getInstance().selectHomeScreen().show();
        }
    }

    /**
     * Package-level accessors that let other classes in the package reach this canvas's private
     * state and methods.
     */
    static void dispatchEvent(PlayerCanvas c, String event)
    {
        c.notifyListeners(event);
    }

    static MediaPlayer getPlayer(PlayerCanvas c)
    {
        return c.player;
    }

    static void setPendingSeek(PlayerCanvas c, boolean seeking)
    {
        c.pendingSeek = seeking;
    }

    static boolean isControlsHidden(PlayerCanvas c)
    {
        return c.controlsHidden;
    }

    static void hideControlsFor(PlayerCanvas c)
    {
        c.hideControls();
    }

    static void resumePlaybackFor(PlayerCanvas c)
    {
        c.resumePlayback();
    }

    static void setSeekMode(PlayerCanvas c, int mode)
    {
        c.seekMode = mode;
    }

}
