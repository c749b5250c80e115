/*
 * Plays a looping MIDI resource on a background thread while asking whether the user can hear it.
 * The constructor builds the prompt and starts the thread. Yes leaves the test; the first No swaps
 * in troubleshooting text and closes the player, and a second No leaves. Leaving calls the app
 * core's contactServer when the test was opened from the menu, and otherwise shows returnScreen.
 * The volatile player and closed fields are shared between the key handlers and the playback
 * thread.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class AudioTest extends ItemListScreen implements Runnable {
	private CanvasScreen returnScreen;
	private volatile Player player;
	// Set by Yes or No; a player the thread starts after that is closed at once.
	private volatile boolean closed;
	/**
	 * Becomes true on the first No. From then on Yes is ignored, since its soft key is blanked,
	 * and No leaves the test.
	 */
	private boolean audioFailed;
	private boolean fromMenu;

	public AudioTest(CanvasScreen returnScreen2, boolean fromMenu2) {
		this.returnScreen = returnScreen2;
		this.fromMenu = fromMenu2;
		clearItems();
		this.audioFailed = false;
		setSoftKeys("Yes", "No");
		setTitle("Audio Test");
		ThemeConfig.refresh("Playing...");
		addItem(new TextItem("\nCan you hear the music?\n", 1));
		addItem(new ImageItem(ImageLoader.loadLocalizedImage("/logo.png", true), 1));
		repaint();
		onShow();
		// Creating and prefetching the player can block, so it runs off the UI thread and the
		// screen appears first.
		new Thread(this).start();
	}

	public AudioTest(CanvasScreen parent) {
		this(parent, false);
	}

	public final void run() {
		try {
			this.player = Manager.createPlayer(getClass().getResourceAsStream("/tone.mid"), "audio/midi");
			this.player.setLoopCount(-1);
			this.player.prefetch();
			this.player.start();
			// Covers a Yes or No pressed while the player was still being created, when the
			// handlers saw a null player and had nothing to close.
			if (this.closed) {
				this.player.close();
			}
		} catch (Exception e) {
		}
	}

	// "Yes": the music was heard, so leave the test
	protected final void openOverlay() {
		if (!this.audioFailed) {
			if (this.fromMenu) {
				AppCore.getInstance().contactServer();
			} else {
				this.returnScreen.show();
			}
			this.closed = true;
			if (this.player != null) {
				this.player.close();
			}
		}
	}

	// "No" shows troubleshooting hints first; a second press leaves the test
	protected final void onBack() {
		ThemeConfig.refresh((String) null);
		if (this.audioFailed) {
			if (this.fromMenu) {
				AppCore.getInstance().contactServer();
			} else {
				this.returnScreen.show();
			}
		} else {
			this.audioFailed = true;
			clearItems();
			setTitle("Audio not working");
			setSoftKeys(null, "Ok");
			addItem(new TextItem("1) Please check that the phone is not in \"SILENT MODE\".\n2) Profile settings should have \"Application Audio\" or \"Warning Tones\" set to \"ON\".\n3) Media Player on your phone should have volume at maximum.\n4) Please use \"Contact Us\" from Help to reach out to us."));
			this.closed = true;
			if (this.player != null) {
				this.player.close();
			}
		}
	}

	public final void hide() {
		if (this.player != null) {
			try {
				// On hide the player is only stopped, not closed, and any error is ignored.
				this.player.stop();
			} catch (Exception e) {
			}
		}
		super.hide();
	}
}
