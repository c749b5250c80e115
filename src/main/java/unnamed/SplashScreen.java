package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Class SplashScreen.
 */
public final class SplashScreen extends ItemListScreen implements AdListener,
		Runnable {

	/** The theme. */
	private ThemeConfig theme;

	/** The loading text. */
	private String loadingText;

	/** The splash image. */
	private Image splashImage = null;

	/** The background image. */
	private Image backgroundImage = null;

	/** The progress. */
	private int progress = 0;

	/** The bar left. */
	private int barLeft;

	/** The bar y. */
	private int barY;

	/** The bar width. */
	private int barWidth;

	/** The bar height. */
	private int barHeight;

	/** The bar area height. */
	private int barAreaHeight;

	/** The width. */
	private int width;

	/** The height. */
	private int height;

	/** The logo y. */
	private int logoY;

	/** The dot gap. */
	private int dotGap = 2;

	/** The dot index. */
	private int dotIndex = 0;

	/** The dot count. */
	private int dotCount = 5;

	/** The dot x. */
	private int[] dotX = new int[dotCount];

	/** The dot size. */
	private int dotSize;

	/** The dot pad. */
	private int dotPad;

	/** The dot color. */
	private int dotColor;

	/** The dot border color. */
	private int dotBorderColor;

	/** The progress y. */
	private int progressY;

	/** The progress height. */
	private int progressHeight;

	/** The progress max. */
	private int progressMax;

	/** The loader thread. */
	private Thread loaderThread;

	/** The start time. */
	private long startTime = 0;

	/** The stop requested. */
	private volatile boolean stopRequested = false;

	/** The bar background. */
	private Image barBackground;

	/**
	 * Instantiates a new splash screen.
	 */
	public SplashScreen() {
		theme = ThemeConfig.getInstance();

		loadingText = "Loading...";
		progressMax = 20;

		// Dot size and spacing follow the font, e.g. font height 16 gives 8px dots with an 8px
		// pad.
		dotSize = theme.getDefaultFont().getHeight() / 2;
		dotPad = dotSize;

		dotColor = theme.getColor(ThemeConfig.splashSpinnerStart);
		dotBorderColor = theme.getColor(ThemeConfig.progressBorder);

		// The progress strip fills the bottom half font height of the screen.
		progressY = UIManager.getScreenHeight()
				- theme.getDefaultFont().getHeight() / 2;
		progressHeight = theme.getDefaultFont().getHeight() / 2;

		// Load splash image
		try {
			splashImage = ImageLoader.loadLocalizedImage("/splash.png", true);
		} catch (Exception e) {
			// Ignore
		}

		width = getWidth();
		height = getHeight();

		// E.g. width 240 gives barWidth 228 and barLeft 6. The bar is 1.5 font heights tall.
		barHeight = (int) (theme.getDefaultFont().getHeight() * 1.5);
		barWidth = (int) (width * 0.95);
		barLeft = (width - barWidth) / 2;

		// Uses dotGap as initialised (2), so it adds 8 pixels in both orientations.
		barAreaHeight = barHeight + theme.getDefaultFont().getHeight()
				+ (dotGap << 2);

		// Portrait centres the logo in the space above the bar area. Landscape puts it at one
		// third of the height.
		if (height > width) {
			logoY = (height - barAreaHeight) / 2;
			barY = height - barHeight - (width - barWidth) / 2;
			dotGap = 2;
		} else { // Landscape oriented
			logoY = height / 3;
			barY = height - barHeight - (width - barWidth) / 2;
			dotGap = 1;
		}

		// Centres the dot row on barWidth / 2. E.g. 5 dots, size 8, pad 8, barWidth 228: x = 78,
		// 94, 110, 126, 142.
		for (int i = 0; i < dotCount; i++) {
			if (dotCount % 2 == 0) {
				dotX[i] = (barWidth / 2) + (i - (dotCount / 2))
						* (dotSize + dotPad) + (dotPad / 2);
			} else {
				dotX[i] = (barWidth / 2) + (i - (dotCount / 2))
						* (dotSize + dotPad) - (dotSize / 2);
			}
		}
		// Shown and started last, because painting uses every field set above. Shown here rather
		// than from run(), so the late thread cannot cover a screen shown right after (the terms).
		show();
		loaderThread = new Thread(this);
		loaderThread.start();

		ThemeConfig.refresh("Welcome!");
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		// Every 250 ms the lit dot advances and wraps. Progress creeps up by 2 but never past
		// progressMax, e.g. from 20 it reaches 40 after 10 ticks and waits for the next stage.
		while (true) {
			try {
				Thread.sleep(250);
				// One write, so a paint never sees dotIndex at dotCount.
				dotIndex = (dotIndex + 1) % dotCount;
			} catch (Exception e) {
				// Ignore
			}

			// Check if the ad request has timed out.
			if (startTime != 0
					&& System.currentTimeMillis() - startTime > AdScheduler.defaultTimeoutMs
							+ AdScheduler.shortTimeoutMs) {
				AppCore.getInstance().selectHomeScreen().show();
				AppCore.getInstance().finishSplash();
			}
			if (progress + 2 <= progressMax) {
				progress += 2;
			}
			repaint();
			// Tested after refresh, so one last frame is painted before the loop ends.
			if (stopRequested) {
				break;
			}
		}
		if (loaderThread != null) {
			try {
				// run() is on loaderThread itself, which must not wait for its own end.
				if (loaderThread != Thread.currentThread())
					loaderThread.join();
			} catch (Exception e) {
				// Ignore
			}
			loaderThread = null;
		}
	}

	/**
	 * Stops the animation loop.
	 */
	public final void stopAnimation() {
		// Read by the run loop, which exits within one 250 ms tick.
		stopRequested = true;
	}

	/**
	 * Set the message on splash screen.
	 * 
	 * @param message
	 *            an UTF-8 string
	 */
	public final void setMessage(final String message) {
		loadingText = message;

		repaint();
	}

	/**
	 * Set the progress bar state along with a message.
	 * 
	 * @param progress
	 *            an integer value from 0 to 100
	 * @param message
	 *            an UTF-8 string
	 */
	public final void setProgress(final int progress, final String message) {

		loadingText = message;

		// Only 0, 20, 40, 60 and 80 are recognised; other values just change the message. Each
		// stage lets the animation creep up to the next stage.
		switch (progress) {
		case 0:
			this.progress = 0;
			progressMax = 20;
			break;
		case 20:
			this.progress = 20;
			progressMax = 40;
			break;
		case 40:
			this.progress = 40;
			progressMax = 60;
			break;
		case 60:
			this.progress = 60;
			progressMax = 80;
			break;
		case 80:
			this.progress = 80;
			progressMax = 100;
			// The start ad is requested at 80%, and startTime arms the timeout in run().
			if (AdScheduler.showStartAd) {
				AdScheduler.getInstance().start(this, 4, false);
				startTime = System.currentTimeMillis();
			}
			break;
		}
		repaint();
	}

	/**
	 * @see unnamed.Screen#paintBackground(Graphics)
	 */
	protected final void paintBackground(final Graphics g) {
		g.setColor(theme.getColor(ThemeConfig.splashBg));
		g.fillRect(0, 0, width, height);

		// The image is loaded once and cached. If loading fails, the plain fill stays and loading
		// is retried on the next paint.
		if (theme.getBgImagePath() != null) {

			if (backgroundImage == null) {

				boolean tiledBgImage = theme.isTiled();

				try {
					backgroundImage = ImageLoader.loadTiledImage(theme
							.getBgImagePath(), width, height, tiledBgImage);
				} catch (Exception e) {
					// Fallback
					g.setColor(theme.getColor(ThemeConfig.splashBg));
					g.fillRect(0, 0, width, height);
					return;
				}
			}
			g.drawImage(backgroundImage, UIManager.getScreenWidth() / 2,
					UIManager.getScreenHeight() / 2, Graphics.HCENTER
							| Graphics.VCENTER);
		}
	}

	/**
	 * @see unnamed.ItemListScreen#paintItems(Graphics)
	 */
	protected synchronized final void paintItems(final Graphics g) {
		paintBackground(g);

		// Draw splash icon
		g.drawImage(splashImage, width / 2, logoY, Graphics.HCENTER
				| Graphics.VCENTER);

		// Paint loading/progress message
		g.setFont(ThemeConfig.getInstance().getDefaultFont());
		// Clips the rest of the drawing to the progress area, which starts one text line above the
		// bar.
		g.clipRect(0, barY - dotGap - theme.getDefaultFont().getHeight(),
				width, barAreaHeight);
		if (barBackground == null) {
			// Load the progress area background
			try {
				barBackground = Image.createImage("/sp_pbar_bg.png");
			} catch (Exception e) {
				// Ignore
			}
		}

		// Draw background
		if (barBackground != null) {
			int bgHeight = barBackground.getHeight();
			int bgWidth = barBackground.getWidth();
			// Drawn once if the image covers the area, otherwise tiled across it.
			if (bgHeight >= barAreaHeight && bgWidth >= width) {
				g
						.drawImage(barBackground, 0, barY - dotGap
								- theme.getDefaultFont().getHeight(),
								Graphics.TOP | Graphics.LEFT);
			} else {
				// Tiling
				for (int i = 0; i <= barAreaHeight; i += bgHeight) {
					for (int j = 0; j <= width; j += bgWidth) {
						g.drawImage(barBackground, j, barY - dotGap
								- theme.getDefaultFont().getHeight() + i,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		// Paint progress message
		g.setColor(theme.getColor(ThemeConfig.splashFg));
		g.drawString(loadingText, width / 2, barY - dotGap, Graphics.BOTTOM
				| Graphics.HCENTER);

		// Paint rectangles
		g.setColor(dotColor);
		// Only the current dot is filled; all dots get an outline.
		g.fillRect(dotX[dotIndex], UIManager.getScreenHeight() - 3 * dotSize,
				dotSize, dotSize);

		for (int i = 0; i < dotCount; i++) {
			g.setColor(dotBorderColor);
			g.drawRect(dotX[i], UIManager.getScreenHeight() - 3 * dotSize,
					dotSize, dotSize);
		}
		g.setColor(dotColor);
		// progress is a percentage of the screen width, e.g. 40 on a 240px screen fills 96px.
		g.fillRect(0, progressY, progress * UIManager.getScreenWidth() / 100,
				progressHeight);
	}

	/**
	 * Label under which this screen requests its ad.
	 */
	public final String getLabel() {
		return "appstart";
	}

	/**
	 * Called with the fetched ad. It ends the splash and shows the ad before the home screen.
	 */
	public final void attach(final AdEntry ad) {
		AppCore.getInstance().finishSplash();
		AppCore.getInstance().showAd(AppCore.getInstance().selectHomeScreen(),
				"appstart", false, ad);
	}
}
