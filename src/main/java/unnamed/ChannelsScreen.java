package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The Channels tab, between home and extras. It lists the channels page as captioned thumbnails;
 * selecting one opens it in the channel menu. Ads are inserted as banners, as in the extras tab.
 */
public final class ChannelsScreen extends ItemListScreen implements AdListener, SelectionListener {
	private Vector entries;
	/** Maps a thumbnail URL to the view still showing the placeholder. */
	private final Hashtable waiting = new Hashtable();

	public ChannelsScreen() {
		setTitle("Channels");
		AppCore.getInstance().showMainMenu(this);
		setSoftKeys("Menu", "Back");
		setSelectionListener(this);
		addItem(new TextItem("Loading,\nplease wait...", 1));
	}

	/** Rebuilds the list from the channels page; a null page leaves the wait text. */
	public final synchronized void loadContent(ChannelPage list) {
		if (list == null) {
			return;
		}
		clearItems();
		this.entries = list.getItems();
		String title = (String) list.get("title");
		setTitle(title != null ? title : "Channels");
		int width = getContentWidth() - 16 - ImageLoader.getLoadingImage().getWidth();
		for (int i = 0; i < this.entries.size(); i++) {
			Hashtable entry = (Hashtable) this.entries.elementAt(i);
			String url = ImageLoader.resolveUrl((String) entry.get("thumb"), 2);
			Image image = ImageLoader.loadImage(url, 2);
			CaptionedImage view = new CaptionedImage(TextUtils.truncate((String) entry.get("title"),
					UIManager.getRenderer().getDefaultFont(), width), image, 4);
			if (image == ImageLoader.getLoadingImage()) {
				this.waiting.put(url, view);
			}
			addItem(view);
		}
	}

	/** URLs this screen does not wait for are ignored. */
	public final synchronized void loadThumbnail(String url) {
		CaptionedImage view = url == null ? null : (CaptionedImage) this.waiting.remove(url);
		if (view != null) {
			view.setImage(ImageLoader.loadImage(url, 2));
			repaint();
		}
	}

	public final void onItemSelected(Component item) {
		if (isOverlayShown() || this.entries == null) {
			return;
		}
		try {
			Hashtable entry = (Hashtable) this.entries.elementAt(getFocusIndex());
			// A banner runs its action
			if (entry instanceof ClipData && ((ClipData) entry).isHidden()) {
				onEnter();
				AppCore.handleAction(new Action((String) entry.get("action")));
				return;
			}
			AppCore app = AppCore.getInstance();
			app.getChannelMenu().resetLayout();
			app.getChannelMenu().onShow();
			app.getFeatures().openChannel((String) entry.get("id"), null, false, (String) entry.get("cdnkey"));
		} catch (Exception e) {
		}
	}

	/** RIGHT (-5) moves forward, LEFT (-2) back, unless the menu is open. */
	protected final void handleKey(int keyCode) {
		if (keyCode == -5 && !isOverlayShown()) {
			onPageScroll(true);
		} else if (keyCode == -2 && !isOverlayShown()) {
			onPageScroll(false);
		} else {
			super.handleKey(keyCode);
		}
	}

	/** Forward goes to extras when there are any, else home; backward goes home. */
	protected final void onPageScroll(boolean forward) {
		AppCore app = AppCore.getInstance();
		if (forward && app.getFeatures().hasExtras()) {
			app.selectExtrasScreen().onShow();
		} else {
			app.selectHomeScreen().onShow();
		}
		super.onPageScroll(false);
	}

	protected final void onBack() {
		if (isOverlayShown()) {
			super.onBack();
		} else {
			AppCore.getInstance().selectHomeScreen().onShow();
		}
	}

	public final void onShow() {
		AppCore.getInstance().getFeatures().release();
		super.onShow();
	}

	public final void onEnter() {
		ChannelListScreen.requestAd(this, 1, getLabel(), true);
		super.onEnter();
	}

	public final String getLabel() {
		return AppCore.getInstance().getFeatures().getChannelLabel();
	}

	public final void attach(AdEntry entry) {
		ChannelListScreen.insertAd(this, this.entries, entry);
	}
}
