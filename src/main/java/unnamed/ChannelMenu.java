/*
 * Shows one channel page as a list of captioned thumbnails, fills in thumbnails as they load,
 * inserts ad banners, and opens either a sub-channel or a VideoInfo page for the selected entry.
 * setChannels builds itemViews in step with entries and records the views still showing the
 * loading image in thumbs, which updateThumb later replaces. attach inserts each ad into both
 * entries and the item list at the same index, so selecting by focus index stays aligned, while
 * itemViews keeps its original positions. getItemImage and updateThumb shift indices by one around
 * the ad position to translate between the two. The loading flag, set by resetLayout and cleared
 * by setChannels, blocks selection, the overlay and ad insertion.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChannelMenu extends ItemListScreen implements AdListener, SelectionListener {
	private ChannelPage channelList;
	/**
	 * Data entries in list order. attach inserts ads here, so after an insert these entries run
	 * one ahead of itemViews.
	 */
	private Vector entries;
	/**
	 * One view per entry as built by setChannels; banners added later by attach are not stored
	 * here.
	 */
	private CaptionedImage[] itemViews;
	private ChannelCache channelCache = AppCore.getInstance().getFeatures();
	/**
	 * Keyed by thumbnail URL, holding one view per URL: a later entry with the same URL takes over
	 * the key.
	 */
	private final Hashtable thumbs = new Hashtable();
	private final Image placeholderImage = ImageLoader.getLoadingImage();
	private BusyIndicator loader;
	private final TextItem waitLabel = new TextItem("Please wait...", 1);
	/**
	 * The thumbnail canvas is the loading image less two pixels each way, e.g. a 60 by 45 loading
	 * image gives a 58 by 43 canvas.
	 */
	private final int thumbWidth = (ImageLoader.getLoadingImage().getWidth() - 2);
	private final int thumbHeight = (ImageLoader.getLoadingImage().getHeight() - 2);
	private boolean loading;
	private long lastRefresh = 0;
	/**
	 * Set when a type-1 ad is inserted while a VideoInfo screen is current; getItemImage then
	 * skips its ad offset.
	 */
	private boolean hasNewItem = false;

	public ChannelMenu() {
		AppCore.getInstance().showMainMenu(this);
		setSoftKeys(null, "Back");
		setSelectionListener(this);
		resetLayout();
		if (UIManager.isPointerSupported()) {
			setItemSpacing(4);
		}
	}

	/**
	 * Puts the screen back into its loading state; the busy indicator is reused if it still
	 * exists.
	 */
	public final void resetLayout() {
		this.hasNewItem = false;
		this.loading = true;
		clearItems();
		setTitle("Loading...");
		setSoftKeys(null, "Back");
		if (this.loader == null) {
			this.loader = new BusyIndicator(this, 0, false);
		}
		addItem(this.loader);
		addItem(this.waitLabel);
	}

	/**
	 * Synchronized like updateThumb, so a thumbnail update never runs while the views are being
	 * rebuilt.
	 */
	public final synchronized void setChannels(ChannelPage results, String id) {
		setSoftKeys("Menu", "Back");
		try {
			if (this.loader != null) {
				this.loader.stop();
				this.loader = null;
			}
			clearItems();
			this.channelList = results;
			this.entries = this.channelList.getItems();
			int count = this.entries.size();
			this.itemViews = new CaptionedImage[count];
			String pageTitle = (String) this.channelList.get("title");
			if (pageTitle != null) {
				setTitle(TextUtils.truncate(pageTitle, UIManager.getRenderer().getDefaultFont(), UIManager.getCurrentScreen().getWidth() - 10));
			} else {
				setTitle("Channels");
			}
			// An empty page returns here, before loading is cleared and before any ad request.
			if (count <= 0) {
				addItem(this.waitLabel);
				return;
			}
			// Caption room is the screen width less 16 and less the placeholder width; a 240-pixel
			// screen with a 60-pixel placeholder leaves 164.
			int captionWidth = (UIManager.getCurrentScreen().getWidth() - 16) - this.placeholderImage.getWidth();
			int idx = 0;
			Enumeration i = this.entries.elements();
			while (i.hasMoreElements()) {
				Hashtable data = (Hashtable) i.nextElement();
				String label = (String) data.get("title");
				String caption = TextUtils.truncate(label, UIManager.getRenderer().getDefaultFont(), captionWidth);
				// Hidden clips are ad entries, shown as a banner with no caption.
				if ((data instanceof ClipData) && ((ClipData) data).isHidden()) {
					String bannerUrl = ImageLoader.resolveUrl((String) data.get("thumb"), 3);
					this.itemViews[idx] = new BannerItem(null, ImageLoader.loadImage(bannerUrl, 3));
				} else {
					String thumbUrl = ImageLoader.resolveUrl((String) data.get("thumb"), 0);
					Image thumb = ImageLoader.loadImage(thumbUrl, 0);
					this.itemViews[idx] = new CaptionedImage(caption, composeThumb((String) data.get("durs"), thumb), 4);
					// remember views still showing the placeholder so updateThumb can fill them in
					if (thumb == ImageLoader.getLoadingImage()) {
						this.thumbs.put(thumbUrl, this.itemViews[idx]);
					}
				}
				addItem(this.itemViews[idx]);
				idx++;
			}
		} catch (Exception e) {
		}
		this.loading = false;
		// getLabel turns a null id into the string "null", which is why that text counts as no id.
		if (id != null && !id.equals("null")) {
			requestAd(1, id, false);
		}
	}

	public final void onItemSelected(Component component) {
		// Ignored while the overlay is open or a page is loading.
		if (!isOverlayShown() && !this.loading) {
			if (this.entries == null) {
				return;
			}
			// The focus index doubles as the entries index. This holds because attach inserts each
			// ad at the same position in both lists.
			Object dataEntry = this.entries.elementAt(getFocusIndex());
			if (dataEntry != null) {
				if (!(dataEntry instanceof ClipData)) {
					String id = (String) ((Hashtable) dataEntry).get("id");
					try {
						// Switching to the loading layout first makes the loading flag block
						// further presses until the next page arrives.
						resetLayout();
						this.channelCache.openChannel(id, null, false, (String) ((Hashtable) dataEntry).get("cdnkey"));
					} catch (Exception e) {
					}
				} else {
					Hashtable data = (ClipData) dataEntry;
					if (!((ClipData) data).isHidden()) {
						this.hasNewItem = false;
						// VideoInfo reads its picture back through getItemImage, using this same
						// index.
						VideoInfo info = new VideoInfo(this.channelList, getFocusIndex(), this);
						info.onShow();
						hide();
					} else {
						// Selecting an ad banner reopens the current channel, requests a fresh ad,
						// and then runs the ad's action.
						playChannel();
						AppCore.handleAction(new Action((String) data.get("action")));
					}
				}
			}
		}
	}

	public final void reload() {
		setChannels(this.channelList, null);
		onShow();
	}

	public final boolean isLoading() {
		return this.loading;
	}

	protected final void openOverlay() {
		if (this.loading || isOverlayShown()) {
			return;
		}
		super.openOverlay();
	}

	protected final void onBack() {
		// while loading, ignore repeated presses within 10 seconds
		if (this.loading && System.currentTimeMillis() - this.lastRefresh <= 10000) {
			return;
		}
		// Stamped before the overlay check, so a Back that only closes the overlay also starts the
		// 10-second window.
		this.lastRefresh = System.currentTimeMillis();
		if (!isOverlayShown()) {
			if (this.loader != null) {
				this.loader.stop();
				this.loader = null;
			}
			// A Back during a load abandons it by reloading all features, then falls back to the
			// previous channel from the cache's history, or to the app's current screen when none
			// is left.
			if (this.loading) {
				this.channelCache.reloadAll(true);
			}
			resetLayout();
			String channelId = this.channelCache.popPreviousChannel();
			if (channelId == null) {
				AppCore.getInstance().getCurrentScreen().show();
				return;
			}
			try {
				this.channelCache.openChannel(channelId, null, false, this.channelCache.getCdnKey(channelId));
			} catch (Exception e) {
			}
		} else {
			super.onBack();
		}
	}

	public final void onShow() {
		this.channelCache.release();
		super.onShow();
	}

	/**
	 * Replaces the placeholder of the view waiting on thumbUrl. The key is dropped even when the
	 * image fails to load, so later calls for that URL do nothing.
	 */
	public final synchronized void updateThumb(String thumbUrl) {
		if (!this.thumbs.isEmpty()) {
			try {
				if (thumbUrl != null) {
					if (thumbUrl.length() > 0) {
						Object obj = this.thumbs.get(thumbUrl);
						if (obj != null) {
							CaptionedImage view = (CaptionedImage) obj;
							int idx = -1;
							int i = 0;
							while (true) {
								// A linear search for the view's position in itemViews. idx stays
								// -1 if the view is absent, and the image is then set without a
								// duration badge.
								if (i >= this.itemViews.length) {
									break;
								} else if (view == this.itemViews[i]) {
									idx = i;
									break;
								} else {
									i++;
								}
							}
							Image thumb = ImageLoader.loadImage(thumbUrl, 0);
							if (thumb != null) {
								// an ad entry inserted before this view shifts its data index by one
								if (!(AdScheduler.indexOfType3(this.entries) == -1 || AdScheduler.indexOfType3(this.entries) > idx)) {
									idx++;
								}
								if (idx != -1) {
									Hashtable data = (Hashtable) this.entries.elementAt(idx);
									// The concatenation turns a missing value into "null", which
									// composeThumb treats as no badge.
									String durs = new StringBuffer().append("").append(data.get("durs")).toString();
									thumb = composeThumb(durs, thumb);
								}
								view.setImage(thumb);
								repaint();
							}
							this.thumbs.remove(thumbUrl);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public final void attach(AdEntry entry) {
		boolean reposition = false;
		try {
			Image banner = ImageLoader.loadImage(ImageLoader.resolveUrl(entry.adId, 3), 0);
			// Proceeds only once the banner image is no longer the loading image. The ad becomes a
			// kind-3 ClipData, inserted into both entries and the item list unless the page is
			// loading.
			if (banner.hashCode() != ImageLoader.getLoadingImage().hashCode()) {
				Hashtable ad = new ClipData();
				if (entry != null) {
					ad = new ClipData(3);
					ad.put("title", entry.title);
					if (entry.action != null) {
						ad.put("action", entry.action);
					}
					if (entry.adId != null) {
						ad.put("thumb", entry.adId);
					}
				}
				if (!this.loading) {
					if (AdScheduler.channelAdType3) {
						// insert at a random position between the first and last markers
						int count = this.entries.size();
						boolean first = false;
						if ((this.entries.elementAt(0) instanceof ChannelPage) && ((ChannelPage) this.entries.elementAt(0)).isPrevLink()) {
							count--;
							first = true;
						} else if (this.entries.size() > 1 && (this.entries.elementAt(1) instanceof ChannelPage) && ((ChannelPage) this.entries.elementAt(1)).isPrevLink()) {
							count--;
							first = true;
						}
						if ((this.entries.elementAt(this.entries.size() - 1) instanceof ChannelPage) && ((ChannelPage) this.entries.elementAt(this.entries.size() - 1)).isNextLink()) {
							count--;
						} else if (this.entries.size() > 1 && (this.entries.elementAt(this.entries.size() - 2) instanceof ChannelPage) && ((ChannelPage) this.entries.elementAt(this.entries.size() - 2)).isNextLink()) {
							count--;
						}
						// The result lies in 0..count. For example, five entries with a previous
						// link first and a next link last give count 3; with the shift below, the
						// ad lands at index 1 to 4, after the previous link and at the latest just
						// before the next link.
						int rand = Action.randomInt(100) % (count + 1);
						if (first) {
							this.entries.insertElementAt(ad, rand + 1);
							insertItem(new BannerItem(null, banner), rand + 1);
							if (getFocusIndex() >= rand + 1) {
								reposition = true;
							}
						} else {
							this.entries.insertElementAt(ad, rand);
							insertItem(new BannerItem(null, banner), rand);
							if (getFocusIndex() >= rand) {
								reposition = true;
							}
						}
					} else {
						// A type-1 ad goes to the top, after a leading previous link, and then
						// chains a type-2 request for the same channel.
						if (entry.isType1()) {
							if ((this.entries.elementAt(0) instanceof ChannelPage) && ((ChannelPage) this.entries.elementAt(0)).isPrevLink()) {
								this.entries.insertElementAt(ad, 1);
								insertItem(new BannerItem(null, banner), 1);
								if (getFocusIndex() > 0) {
									reposition = true;
								}
							} else {
								this.entries.insertElementAt(ad, 0);
								insertItem(new BannerItem(null, banner), 0);
								reposition = true;
							}
							CanvasScreen current = UIManager.getCurrentScreen();
							if (current instanceof VideoInfo) {
								this.hasNewItem = true;
							}
							requestAd(2, getLabel(), false);
						} else if (entry.isType2()) {
							if ((this.entries.elementAt(this.entries.size() - 1) instanceof ChannelPage) && ((ChannelPage) this.entries.elementAt(this.entries.size() - 1)).isNextLink()) {
								// The item is inserted before entries grows, so both inserts use
								// the same index, just before the next link.
								insertItem(new BannerItem(null, banner), this.entries.size() - 1);
								this.entries.insertElementAt(ad, this.entries.size() - 1);
								// After the insert, size minus 2 is the ad's own index.
								if (getFocusIndex() >= this.entries.size() - 2) {
									reposition = true;
								}
							} else {
								this.entries.addElement(ad);
								addItem(new BannerItem(null, banner));
							}
						}
					}
					// Advances focus by one so the entry that was focused before the insert stays
					// focused; the modulo wraps to 0 at the end.
					if (reposition) {
						scrollToIndex((getFocusIndex() + 1) % this.entries.size());
					}
				}
			} else {
				return;
			}
		} catch (Exception e) {
		}
		repaint();
	}

	public final String getLabel() {
		// A null id becomes the string "null".
		return new StringBuffer().append("").append(this.channelList.getCurrentId()).toString();
	}

	private void playChannel() {
		try {
			this.channelCache.openChannel(getLabel(), null, false, this.channelCache.getCdnKey(getLabel()));
			requestAd(1, getLabel(), true);
		} catch (Exception e) {
		}
	}

	// type 1 falls back to type 2, then to type 3, if its slot is not enabled
	private void requestAd(int type, String id, boolean force) {
		// Trace: type 1 with only type 3 enabled sets type to 3 and loops once more to start it. A
		// disabled type 2 or 3 returns without any request. The page's selected id is set before
		// the scheduler starts.
		while (true) {
			if ((type == 1 && AdScheduler.channelAdType1) || ((type == 2 && AdScheduler.channelAdType2) || (type == 3 && AdScheduler.channelAdType3))) {
				this.channelList.setSelected(id);
				AdScheduler.getInstance().start(this, type, force);
				return;
			} else if (type == 1 && AdScheduler.channelAdType2) {
				requestAd(2, id, force);
				return;
			} else if (type != 1 || !AdScheduler.channelAdType3) {
				return;
			} else {
				type = 3;
			}
		}
	}

	public final Image getItemImage(int index) {
		// Translates an entries index into an itemViews index: with an ad at entries index 1,
		// index 3 reads itemViews[2].
		if (AdScheduler.indexOfType3(this.entries) != -1 && AdScheduler.indexOfType3(this.entries) <= index && !this.hasNewItem) {
			index--;
		}
		return this.itemViews[index].getImage();
	}

	// overlays the duration badge in the bottom-right corner of the thumbnail
	private final Image composeThumb(String durs, Image thumb) {
		// A null, empty or "null" duration, or a badge that cannot be built, returns the thumbnail
		// unchanged.
		if (durs == null || durs.length() <= 0 || durs.equals("null")) {
			return thumb;
		}
		Image badge = ImageLoader.buildBadge(durs, 4);
		if (badge == null) {
			return thumb;
		}
		Image result = Image.createImage(this.thumbWidth, this.thumbHeight);
		Graphics g = result.getGraphics();
		g.clipRect(0, 0, this.thumbWidth, this.thumbHeight);
		// Anchor 3 (HCENTER|VCENTER) centres the thumbnail on the canvas. The clip crops any part
		// that is larger than the canvas.
		g.drawImage(thumb, this.thumbWidth >> 1, this.thumbHeight >> 1, 3);
		// Anchor 40 (BOTTOM|RIGHT) pins the badge's corner to the canvas corner.
		g.drawImage(badge, this.thumbWidth, this.thumbHeight, 40);
		return result;
	}
}
