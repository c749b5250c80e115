/*
 * Drives the start-up exchange with the server. Appsync and appauth results arrive as numbered
 * codes; after auth, the home, channels and extras pages are requested, and once all three have
 * settled, the screens are built and filled. Later channel replies come through onEvent and are
 * taken only for the channel opened last; failed requests are retried while their core.retrycnt is
 * below three. Page thumbnails are queued and fetched at most two at a time, and each finished
 * binary request in onClosed frees a slot for the next. The monitor of this guards history,
 * pending and start-up state, and thumbsInFlight guards both thumbnail queues.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Hands server content to the screens: the start-up sequence (appsync, appauth, then the start-up
 * pages), channel pages and their navigation history, thumbnails two at a time, and the settings
 * and entitlement accessors. It is the listener set that CoreManager.init takes.
 */
public class ChannelCache implements ConnectionListener, RequestListener, StateCallback {
	private static final String HOME = "home";
	private static final String CHANNELS = "channels";
	private static final String EXTRAS = "extras";
	/**
	 * A retry is sent only while the request's core.retrycnt is below this.
	 */
	private static final int MAX_RETRIES = 3;
	private static final int MAX_THUMBS = 2;

	/** Number of channel pages kept in RMS. */
	public int chanLimit = 10;
	/** The entry picked by setCurrent, null after reset. */
	public static Object current;

	private final AppCore core;
	/**
	 * Starts false, so channel requests go out with nocache set until setMemoryOnly(false) is
	 * called.
	 */
	private boolean useRms = false;
	private EntitlementManager entitlements;

	/**
	 * Ids of opened channels, with the newest last; an id equal to the current top is not pushed
	 * again.
	 */
	private final Vector history = new Vector();
	private final Hashtable cdnKeys = new Hashtable();
	/**
	 * The one non-start-up channel whose reply onEvent accepts; null means none is awaited.
	 */
	private String pendingId;
	/**
	 * Kept so it can be marked invalid by reloadAll or stopServices.
	 */
	private ParamMap pendingRequest;
	private final Vector rmsCached = new Vector();

	/** Start-up pages still awaited; the sync is over once it is empty and screens exist. */
	private final Vector startupIds = new Vector();
	/**
	 * Makes sure the screens are built only once, by the last start-up page to settle.
	 */
	private boolean started = false;
	private ChannelPage channelsPage;
	private ChannelPage extrasPage;
	/**
	 * True only when the start-up page arrived and had entries.
	 */
	private boolean channels;
	private boolean extras;

	/** Thumbnail requests in flight and waiting: each a {request or null, url, local, type}. */
	private final Vector thumbsInFlight = new Vector();
	private final Vector thumbsWaiting = new Vector();

	private int source;

	public ChannelCache(AppCore core) {
		this.core = core;
	}

	// ---- start-up (ConnectionListener) ----

	/** appsync: 1 done, 2 failed. */
	public void onError(Object req, int code, Exception e) {
		// Code 1 means appsync is done, so auth starts with a fresh (null) request.
		if (code == 1) {
			this.core.showSplashStatus(40, "Authenticating...");
			try {
				this.core.getServerClient().appAuth(null);
			} catch (InterruptedException ie) {
			}
		} else if (code == 2) {
			// The failed request is passed back, and the limit is read from its core.retrycnt.
			if (retryCount(req) < MAX_RETRIES) {
				this.core.getServerClient().appSync(req);
			} else {
				showUnreachable();
			}
		}
	}

	/** appauth: 3 every setting applied, 4 failed. */
	public void onFailure(Object req, int code, Exception e) {
		// Code 3 continues to the pages; code 4 retries auth the same way appsync retries.
		if (code == 3) {
			loadStartupPages();
		} else if (code == 4) {
			if (retryCount(req) < MAX_RETRIES) {
				try {
					this.core.getServerClient().appAuth(req);
				} catch (InterruptedException ie) {
				}
			} else {
				showUnreachable();
			}
		}
	}

	/** A newer version is named; the start-up goes on. */
	public void onSuccess(Object req, Object settings) {
		loadStartupPages();
	}

	/** This version is blocked: nothing more is sent. */
	public void onStart() {
		// No request follows, so start-up stops at this splash text.
		this.core.showSplashStatus(20, "This version is no longer supported. Please download the latest version.");
	}

	private void showUnreachable() {
		this.core.showSplashStatus(20, "Unable to contact server. Please try again later.");
	}

	private void loadStartupPages() {
		// Entitlements are purged before any page is requested.
		refresh();
		this.core.showSplashStatus(60, "Loading...");
		String[] ids = { HOME, CHANNELS, EXTRAS };
		// Ids are registered before any request goes out, so even a reply that comes back at once
		// is recognised as start-up in onEvent.
		synchronized (this) {
			for (int i = 0; i < ids.length; i++) {
				this.startupIds.addElement(ids[i]);
			}
		}
		for (int i = 0; i < ids.length; i++) {
			try {
				this.core.getServerClient().requestChannel(ids[i], null, !this.useRms, null);
			} catch (InterruptedException ie) {
			}
		}
	}

	private static int retryCount(Object req) {
		try {
			// A missing key, or a request that is not a Hashtable holding an Integer, counts as 0,
			// which means a first try.
			return ((Integer) ((Hashtable) req).get("core.retrycnt")).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	// ---- channel replies (RequestListener) ----

	/** Code 1 delivers a page (ChannelPage), code 2 an error text. */
	public void onEvent(Object req, int code, String channelId, Object data) {
		boolean startup;
		synchronized (this) {
			// Start-up ids always pass. Any other reply must match pendingId, so replies for
			// channels left behind by a newer open are dropped.
			startup = this.startupIds.contains(channelId);
			if (!startup && (channelId == null || !channelId.equals(this.pendingId))) {
				return;
			}
		}
		if (code == 1) {
			ChannelPage page = (ChannelPage) data;
			page.setSelected(channelId);
			rememberCached(req, channelId);
			if (startup) {
				startupPageDone(channelId, page);
				return;
			}
			synchronized (this) {
				this.pendingId = null;
			}
			// The home page becomes the previous content and loads type 1 thumbnails. Other pages
			// go to the active content and the channel menu and load type 0 thumbnails.
			if (HOME.equals(channelId)) {
				this.core.setPreviousContent(page);
				loadThumbnails(page, 1);
			} else {
				this.core.setActiveContent(page);
				ChannelMenu menu = this.core.getChannelMenu();
				if (menu != null) {
					menu.setChannels(page, channelId);
				}
				loadThumbnails(page, 0);
			}
		} else if (code == 2) {
			if (retryCount(req) < MAX_RETRIES) {
				try {
					// The retry keeps the no-cache choice read from the request's x-no-cache entry
					// and the channel's CDN key.
					Object retry = this.core.getServerClient().requestChannel(channelId, req,
							"true".equals(((Hashtable) req).get("x-no-cache")), getCdnKey(channelId));
					synchronized (this) {
						// The new request is stored only if no newer channel has replaced the
						// pending id in the meantime.
						if (channelId.equals(this.pendingId)) {
							this.pendingRequest = (ParamMap) retry;
						}
					}
				} catch (InterruptedException ie) {
				}
			} else if (HOME.equals(channelId) && startup) {
				showUnreachable();
			} else if (startup) {
				startupPageDone(channelId, null);
			} else {
				// An ordinary open that gave up clears the pending id and shows the current list
				// screen again.
				synchronized (this) {
					this.pendingId = null;
				}
				ItemListScreen screen = this.core.getCurrentScreen();
				if (screen != null) {
					screen.show();
				}
			}
		}
	}

	private void startupPageDone(String channelId, ChannelPage page) {
		synchronized (this) {
			if (HOME.equals(channelId)) {
				this.core.setPreviousContent(page);
			} else if (CHANNELS.equals(channelId)) {
				this.channelsPage = page;
				// A null page, or one with no entries, leaves the tab flag false.
				this.channels = page != null && page.getItems().size() > 0;
			} else {
				this.extrasPage = page;
				this.extras = page != null && page.getItems().size() > 0;
			}
			this.startupIds.removeElement(channelId);
			// Only the call that empties the list, and only the first such call, goes on to build
			// the screens.
			if (!this.startupIds.isEmpty() || this.started) {
				return;
			}
			this.started = true;
		}
		this.core.showSplashStatus(80, "Loading...");
		this.core.initScreens(false);
		if (this.core.getExtrasScreen() != null) {
			this.core.getExtrasScreen().loadContent(this.extrasPage);
		}
		if (this.core.getChannelsScreen() != null) {
			this.core.getChannelsScreen().loadContent(this.channelsPage);
		}
		// When a start ad is due, the splash stays up and the home screen is not shown here.
		if (!AdScheduler.showStartAd) {
			this.core.finishSplash();
			this.core.selectHomeScreen().show();
		}
		// Home thumbnails are queued first, so they lead the fetch queue.
		loadThumbnails(this.core.getPreviousContent(), 1);
		loadThumbnails(this.channelsPage, 2);
		loadThumbnails(this.extrasPage, 2);
	}

	private void rememberCached(Object req, String channelId) {
		String local = (String) ((Hashtable) req).get("localurl");
		// Only pages stored in RMS are tracked for eviction.
		if (local == null || !local.startsWith("rms://")) {
			return;
		}
		String oldest = null;
		synchronized (this) {
			if (!this.rmsCached.contains(channelId)) {
				this.rmsCached.addElement(channelId);
			}
			// Example: with chanLimit 10, the 11th distinct id evicts the first one stored. A
			// repeated id keeps its place, so eviction follows first storage, not last use.
			if (this.rmsCached.size() > this.chanLimit) {
				oldest = (String) this.rmsCached.elementAt(0);
				this.rmsCached.removeElementAt(0);
			}
		}
		// The record is deleted outside the lock.
		if (oldest != null) {
			deleteCachedPage(oldest);
		}
	}

	private static void deleteCachedPage(String channelId) {
		try {
			utils().createRmsStore().delete("rms://chan-" + channelId);
		} catch (Exception e) {
		}
	}

	private static Utils utils() {
		return (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
	}

	/** A binreq ended, done or failed. */
	public void onClosed(Object reason) {
		Hashtable req = (Hashtable) reason;
		synchronized (this.thumbsInFlight) {
			for (int i = 0; i < this.thumbsInFlight.size(); i++) {
				// The request is matched by identity with the object stored in the queue entry.
				if (((Object[]) this.thumbsInFlight.elementAt(i))[0] == req) {
					this.thumbsInFlight.removeElementAt(i);
					break;
				}
			}
		}
		// After a good download, each view is offered the local url. ChannelsScreen, for one,
		// ignores urls it is not waiting for.
		if (req.get("exception") == null) {
			String local = (String) req.get("localurl");
			if (this.core.getHomeScreen() != null) {
				this.core.getHomeScreen().setTileImage(local);
			}
			if (this.core.getChannelsScreen() != null) {
				this.core.getChannelsScreen().loadThumbnail(local);
			}
			if (this.core.getExtrasScreen() != null) {
				this.core.getExtrasScreen().loadThumbnail(local);
			}
			if (this.core.getChannelMenu() != null) {
				this.core.getChannelMenu().updateThumb(local);
			}
		}
		// Ad image requests end here as well, and the scheduler is told by remote url.
		if (req.get("ad.slot") != null) {
			AdScheduler.getInstance().onAdFinished((String) req.get("remoteurl"));
		}
		// The slot freed above lets the next waiting thumbnail start.
		startThumbnails();
	}

	public void onReady() {
	}

	public void onLoaded(Object data) {
	}

	// ---- thumbnails ----

	/** Queues the thumbnail of every entry not stored yet; type 1 home, 2 extras/channels, 0 menu. */
	private void loadThumbnails(ChannelPage page, int type) {
		if (page == null) {
			return;
		}
		Vector items = page.getItems();
		for (int i = 0; i < items.size(); i++) {
			Hashtable entry = (Hashtable) items.elementAt(i);
			String thumb = (String) entry.get("thumb");
			// Entries without a thumbnail are skipped, and so are hidden ClipData rows.
			if (thumb == null || (entry instanceof ClipData && ((ClipData) entry).isHidden())) {
				continue;
			}
			try {
				String local = ImageLoader.resolveUrl(thumb, type);
				// The store is chosen by the url scheme and closed in finally, even when exists
				// throws.
				FileStore store = local.startsWith("rms://") ? utils().createRmsStore() : utils().createMemoryStore();
				boolean stored;
				try {
					stored = store.exists(local);
				} finally {
					store.close();
				}
				// Thumbnails already stored, in flight or waiting are skipped, so reloading a page
				// adds no duplicates.
				if (stored || isQueued(local)) {
					continue;
				}
				// The remote url is resolved with the size that belongs to this type.
				String url = this.core.getServerClient().resolveThumbUrl(entry, ImageLoader.getSizeValue((byte) type));
				synchronized (this.thumbsInFlight) {
					// The request slot stays null until startThumbnails sends it.
					this.thumbsWaiting.addElement(new Object[] { null, url, local, new Integer(type) });
				}
			} catch (Exception e) {
			}
		}
		startThumbnails();
	}

	private boolean isQueued(String local) {
		synchronized (this.thumbsInFlight) {
			for (int i = 0; i < this.thumbsInFlight.size(); i++) {
				if (local.equals(((Object[]) this.thumbsInFlight.elementAt(i))[2])) {
					return true;
				}
			}
			for (int i = 0; i < this.thumbsWaiting.size(); i++) {
				if (local.equals(((Object[]) this.thumbsWaiting.elementAt(i))[2])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Starts waiting thumbnails while fewer than two are in flight. The lock is held over the
	 * request, so a reply that ends at once finds its entry in the in-flight list.
	 */
	private void startThumbnails() {
		synchronized (this.thumbsInFlight) {
			// Example: with one in flight and three waiting, one more is started. A null request
			// drops its entry, and the loop goes on to the next one.
			while (this.thumbsInFlight.size() < MAX_THUMBS && !this.thumbsWaiting.isEmpty()) {
				Object[] next = (Object[]) this.thumbsWaiting.elementAt(0);
				this.thumbsWaiting.removeElementAt(0);
				next[0] = this.core.getServerClient().requestBinary((String) next[1], (String) next[2]);
				if (next[0] != null) {
					this.thumbsInFlight.addElement(next);
				}
			}
		}
	}

	/**
	 * Drops waiting thumbnails of types other than 1 and invalidates such requests in flight, so
	 * home tiles load first.
	 */
	public void cancelPendingLoads() {
		synchronized (this.thumbsInFlight) {
			// Walks backward so that removals do not skip elements.
			for (int i = this.thumbsWaiting.size() - 1; i >= 0; i--) {
				if (((Integer) ((Object[]) this.thumbsWaiting.elementAt(i))[3]).intValue() != 1) {
					this.thumbsWaiting.removeElementAt(i);
				}
			}
			// An invalid request delivers no reply, so it leaves the in-flight list here.
			for (int i = this.thumbsInFlight.size() - 1; i >= 0; i--) {
				Object[] t = (Object[]) this.thumbsInFlight.elementAt(i);
				if (((Integer) t[3]).intValue() != 1) {
					((Hashtable) t[0]).put("invalid", "true");
					this.thumbsInFlight.removeElementAt(i);
				}
			}
		}
		startThumbnails();
	}

	// ---- streams (StateCallback) ----

	public void onResult(Object result, int code) {
		// Stream results go to the registered player when it also implements StateCallback.
		Object player = ServiceRegistry.getInstance().lookup("MinezoPlayerScreenIntf");
		if (player instanceof StateCallback) {
			((StateCallback) player).onResult(result, code);
		}
	}

	// ---- navigation and pages ----

	public void openChannel(String id, Object ctx, boolean nocache, String cdnkey) throws InterruptedException {
		synchronized (this) {
			// Opening A, A and then B leaves the history as [A, B].
			if (this.history.isEmpty() || !id.equals(this.history.lastElement())) {
				this.history.addElement(id);
			}
			if (cdnkey != null) {
				this.cdnKeys.put(id, cdnkey);
			}
			// Set before the request goes out, so even a reply that comes back at once is matched
			// in onEvent.
			this.pendingId = id;
		}
		Object request = this.core.getServerClient().requestChannel(id, ctx, nocache || !this.useRms, cdnkey);
		synchronized (this) {
			// Stored only if no later open has replaced the pending id meanwhile.
			if (id.equals(this.pendingId)) {
				this.pendingRequest = (ParamMap) request;
			}
		}
	}

	/** Drops the history top and returns the new top, or null. */
	public synchronized String popPreviousChannel() {
		// [A, B, C] becomes [A, B] and returns B; [A] becomes empty and returns null.
		if (!this.history.isEmpty()) {
			this.history.removeElementAt(this.history.size() - 1);
		}
		return this.history.isEmpty() ? null : (String) this.history.lastElement();
	}

	public synchronized String getCdnKey(String id) {
		String key = (String) this.cdnKeys.get(id);
		// Channels opened without a key use the default CDN key.
		return key != null ? key : CoreManager.getDefaultCdnKey();
	}

	/** No reply of the pending request is delivered; purge also drops every cached page. */
	public void reloadAll(boolean purge) {
		Vector cached = new Vector();
		synchronized (this) {
			if (this.pendingRequest != null) {
				this.pendingRequest.put("invalid", "true");
			}
			this.pendingRequest = null;
			this.pendingId = null;
			if (purge) {
				// Ids are copied under the lock, and the records are deleted after it is released.
				for (int i = 0; i < this.rmsCached.size(); i++) {
					cached.addElement(this.rmsCached.elementAt(i));
				}
				this.rmsCached.removeAllElements();
			}
		}
		for (int i = 0; i < cached.size(); i++) {
			deleteCachedPage((String) cached.elementAt(i));
		}
	}

	/** Home entered: history and pending channel are dropped. */
	public synchronized void clearHistory() {
		this.history.removeAllElements();
		this.pendingId = null;
	}

	public String getHomeLabel() {
		return HOME;
	}

	public String getChannelLabel() {
		return EXTRAS;
	}

	public boolean hasChannels() {
		return this.channels;
	}

	public boolean hasExtras() {
		return this.extras;
	}

	/** 1 ChannelMenu, 2 home, 3 extras. */
	public void setSource(int s) {
		this.source = s;
	}

	public int getScreenType() {
		return this.source;
	}

	public void setCurrent(int i) {
		ChannelPage page;
		// Source 1 reads the active content, 2 the home content, and any other value the extras
		// page.
		if (this.source == 1) {
			page = this.core.getActiveContent();
		} else if (this.source == 2) {
			page = this.core.getPreviousContent();
		} else {
			page = this.extrasPage;
		}
		// A missing page or an index out of range clears current.
		current = page == null || i < 0 || i >= page.getItems().size() ? null : page.getItems().elementAt(i);
	}

	public void reset() {
		current = null;
	}

	// ---- settings and entitlements ----

	public void setMemoryOnly(boolean b) {
		// Memory-only means RMS is not used.
		this.useRms = !b;
	}

	public boolean useMemoryCache() {
		return !this.useRms;
	}

	public synchronized EntitlementManager getEntitlements() {
		// Created lazily under the lock, so every caller shares one instance.
		if (this.entitlements == null) {
			this.entitlements = new EntitlementManager();
		}
		return this.entitlements;
	}

	/** Runs after auth and after a purchase. */
	public void refresh() {
		getEntitlements().purge();
	}

	public String getHelpUrl() {
		PersistHash store = (PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");
		String server = store.get("activeserver");
		if (server == null) {
			server = store.get("mserver");
		}
		// The active server is preferred over mserver, and "help" is appended as it is.
		return server + "help";
	}

	public Object sendEmail(String to, String subject, String body) {
		return this.core.getServerClient().sendEmail(subject, body, to);
	}

	/** Kind 5 fetches an ad image; other kinds do nothing. */
	public void requestContent(Object ctx, int kind, String key, String label, String slot) {
		if (kind == 5) {
			// The local name uses type 3; the label and slot go along with the request.
			this.core.getServerClient().requestBinaryAds(key, ImageLoader.resolveUrl(key, 3), label, slot);
		}
	}

	// ---- exit ----

	public void stopServices() {
		// On exit, ads are paused, and every thumbnail in flight is invalidated before both queues
		// are cleared.
		AdScheduler.getInstance().pause();
		synchronized (this.thumbsInFlight) {
			for (int i = 0; i < this.thumbsInFlight.size(); i++) {
				((Hashtable) ((Object[]) this.thumbsInFlight.elementAt(i))[0]).put("invalid", "true");
			}
			this.thumbsInFlight.removeAllElements();
			this.thumbsWaiting.removeAllElements();
		}
		synchronized (this) {
			// The pending channel request is invalidated so its reply is not delivered.
			if (this.pendingRequest != null) {
				this.pendingRequest.put("invalid", "true");
			}
		}
	}

	public void closeStorage() {
		// The settings store and the event history are saved.
		ServiceRegistry registry = ServiceRegistry.getInstance();
		((PersistHash) registry.lookup("PersistHashIntf")).save();
		((PersistHash) registry.lookup("event-history")).save();
	}

	public void release() {
		try {
			// A failure to stop the stream is ignored, so the collection still runs.
			CoreManager.stopStream();
		} catch (Exception e) {
		}
		System.gc();
	}
}
