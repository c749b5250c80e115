/*
 * Shows the details of one entry of a channel page and pages through its siblings. The constructor
 * copies the page's items into an array, and buildPage renders the entry at index. It shows a
 * picture taken from the parent screen at the same index, then text that depends on whether the
 * entry is a channel, a playable clip or an action clip. buildActions adds the entry's button and
 * records it as defaultCommand. onItemSelected dispatches on the pressed button to play, buy a
 * package, open a channel or run the action. Paging moves index, rebuilds the page and scrolls the
 * parent list to match.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class VideoInfo extends ItemListScreen implements SelectionListener, AlertListener {
	private final AppCore app = AppCore.getInstance();
	private final ChannelCache channelCache = this.app.getFeatures();
	private CanvasScreen parentScreen;
	/**
	 * A copy made once in the constructor, so ads inserted later into the parent's page do not
	 * appear here.
	 */
	private Hashtable[] entries;
	private ChannelPage channelList;
	private int index;
	private int count = -1;
	/**
	 * Set only for kind-2 clips, and set before buildActions runs, since buildActions picks their
	 * button from it.
	 */
	private Action premiumAction;
	private final TextItem synopsisLabel = new TextItem("Synopsis :");
	private final TextButton playCommand = new TextButton("Play");
	private final TextButton launchCommand = new TextButton("Launch");
	private final TextButton smsCommand = new TextButton("Send SMS");
	private final TextButton callCommand = new TextButton("Call Now");
	private final TextButton openCommand = new TextButton("Open");
	private final TextButton openCommandAlt = new TextButton("Open");
	private EntitlementManager packages = this.channelCache.getEntitlements();
	private final TextButton buyPackage1Command = new TextButton("Buy Package1");
	private final TextButton buyPackage2Command = new TextButton("Buy Package2");
	private final TextButton buyPackage3Command = new TextButton("Buy Package3");
	private final TextButton[] buyCommands = {this.buyPackage1Command, this.buyPackage2Command, this.buyPackage3Command};
	private TextButton defaultCommand;
	private int lastSelection = -1;
	private BusyIndicator loadingView;

	public VideoInfo(ChannelPage channelList, int index, CanvasScreen parentScreen) {
		this.index = index;
		this.parentScreen = parentScreen;
		this.channelList = channelList;
		this.lastSelection = -1;
		Vector channels = channelList.getItems();
		this.count = channels.size();
		this.entries = new Hashtable[this.count];
		channels.copyInto(this.entries);
		// Page scrolling is switched on only when there is more than one entry.
		if (this.count > 1) {
			setPageScrolling(true);
		}
		buildPage();
		setSelectionListener(this);
	}

	private void buildPage() {
		clearItems();
		setTitle("Information");
		Hashtable info = this.entries[this.index];
		try {
			info.get("thumb");
			Image thumb = null;
			// The parent's type picks the source code recorded in the cache and the screen the
			// picture is read from, always at this screen's index.
			if (this.parentScreen instanceof ChannelMenu) {
				this.channelCache.setSource(1);
				thumb = this.app.getChannelMenu().getItemImage(this.index);
			} else if (this.parentScreen instanceof HomeScreen) {
				this.channelCache.setSource(2);
				thumb = this.app.getHomeScreen().getTileImage(this.index);
			} else if (this.parentScreen instanceof ChannelListScreen) {
				this.channelCache.setSource(3);
				thumb = this.app.getExtrasScreen().getImageAt(this.index);
			}
			if (thumb != null) {
				addItem(new ImageItem(thumb, 1));
			}
			if (info instanceof ClipData) {
				ClipData clip = (ClipData) info;
				// Kind 1 is a playable video with duration, synopsis and an optional pline; kind 2
				// is an action clip.
				if (clip.getKind() == 1) {
					this.premiumAction = null;
					addItem(new SpacerItem());
					String title = (String) info.get("title");
					addItem(new TextItem(title, 1));
					buildActions(info);
					String duration = (String) info.get("durs");
					String durationText = TextUtils.formatDuration(duration, true);
					addItem(new TextItem(new StringBuffer().append("Duration:").append(durationText).toString()));
					String synopsis = (String) info.get("des");
					if (!(synopsis == null || synopsis.length() <= 0)) {
						addItem(this.synopsisLabel);
						addItem(new TextItem(synopsis));
					}
					String pline = (String) info.get("pline");
					if (!(pline == null || pline.length() <= 0)) {
						addItem(new SpacerItem());
						addItem(new TextItem(pline));
					}
				} else if (clip.getKind() == 2) {
					this.premiumAction = null;
					try {
						// A missing or unparsable action leaves premiumAction null, and then no
						// action button is added.
						this.premiumAction = new Action((String) info.get("action"));
					} catch (Exception e) {
					}
					addItem(new SpacerItem());
					String title = (String) info.get("title");
					addItem(new TextItem(title, 1));
					buildActions(info);
					String synopsis = (String) info.get("des");
					if (!(synopsis == null || synopsis.length() <= 0)) {
						addItem(this.synopsisLabel);
						addItem(new TextItem(synopsis));
					}
				}
			} else {
				this.premiumAction = null;
				addItem(new SpacerItem());
				String title = (String) info.get("title");
				addItem(new TextItem(title, 1));
				// Any entry that is not a clip is presented as a channel.
				addItem(new TextItem("Channel", 1));
				buildActions(info);
			}
		} catch (Exception e2) {
		}
		setSoftKeys(null, "Back");
	}

	public final void onShow() {
		this.channelCache.release();
		super.onShow();
	}

	/**
	 * Button i of buyCommands always stands for bpkg[i], so onItemSelected can map a pressed button
	 * back to its package.
	 */
	private final void buildActions(Hashtable data) {
		// ChannelPage entries get Open, kind-1 clips get Play or buy buttons, and other clips get
		// a button chosen from premiumAction. Whichever button is chosen is focused at the end.
		if (data instanceof ChannelPage) {
			addItem(this.openCommandAlt);
			this.defaultCommand = this.openCommandAlt;
		} else if (data instanceof ClipData) {
			ClipData clip = (ClipData) data;
			if (clip.getKind() == 1) {
				String[] bpkgs = (String[]) clip.get("bpkg");
				boolean noOwned = this.packages.noneOwned(bpkgs, (String) clip.get("id"));
				// at least one of the clip's packages must be known to offer a purchase
				boolean foundSub = false;
				if (bpkgs != null) {
					int i = 0;
					while (true) {
						if (i >= bpkgs.length) {
							break;
						} else if (null != this.app.getFeatures().getEntitlements().findItem(bpkgs[i])) {
							foundSub = true;
							break;
						} else {
							i++;
						}
					}
				}
				// Play is offered when the clip lists no packages, when noneOwned is false, or
				// when none of its packages is known. Example: bpkg {"a","b"} with neither owned
				// and only "b" known leads to the buy buttons.
				if (bpkgs == null || !noOwned || !foundSub) {
					addItem(this.playCommand);
					this.defaultCommand = this.playCommand;
				} else if (bpkgs.length == 1) {
					ProductInfo pi = this.packages.findItem(bpkgs[0]);
					String label = pi.getLabel();
					if (label == null) {
						label = "Video Package";
					}
					String buyLabel = "Watch";
					String message = new StringBuffer().append("This video is part of the \"").append(label).append("\" premium package.").toString();
					if (pi.getType() == 1) {
						message = "This is a premium video. You need to purchase this video to view it.";
						buyLabel = "Watch";
					}
					addItem(new TextItem(message));
					this.buyCommands[0].setText(buyLabel);
					addItem(this.buyCommands[0]);
					this.defaultCommand = this.buyCommands[0];
				} else {
					addItem(new TextItem("This is a premium video. Select any of the options below to learn more about the package."));
					// There are three buy buttons, so only the first three packages are offered.
					for (int i = 0; i < bpkgs.length && i < this.buyCommands.length; i++) {
						ProductInfo pi = this.packages.findItem(bpkgs[i]);
						// An unknown package is skipped: with the second of three unknown, buttons
						// 1 and 3 are shown.
						if (pi != null) {
							String buyLabel = "Buy Video";
							if (pi.getType() == 1) {
								buyLabel = "Buy Video";
							} else {
								String packageLabel = pi.getLabel();
								if (packageLabel == null) {
									packageLabel = "Buy Video";
								}
								buyLabel = packageLabel;
							}
							this.buyCommands[i].setText(buyLabel);
							addItem(this.buyCommands[i]);
						}
					}
					this.defaultCommand = this.buyCommands[0];
				}
			} else if (this.premiumAction != null) {
				String buttonLabel = (String) data.get("button");
				if (buttonLabel == null || buttonLabel.length() <= 0) {
					// Action type 0 gets Call, types 1 and 2 get SMS, and types 3 to 5 get Launch;
					// any other type adds no button. A non-empty "button" label overrides this
					// choice.
					switch (this.premiumAction.getType()) {
						case 0:
							addItem(this.callCommand);
							this.defaultCommand = this.callCommand;
							break;
						case 1:
						case 2:
							addItem(this.smsCommand);
							this.defaultCommand = this.smsCommand;
							break;
						case 3:
						case 4:
						case 5:
							addItem(this.launchCommand);
							this.defaultCommand = this.launchCommand;
							break;
					}
				} else {
					this.openCommand.setText(buttonLabel);
					addItem(this.openCommand);
					this.defaultCommand = this.openCommand;
				}
			}
		}
		if (this.defaultCommand != null) {
			selectItem(this.defaultCommand);
		}
	}

	protected final void onBack() {
		this.parentScreen.show();
	}

	protected final void handleKey(int key) {
		super.handleKey(key);
		// After the default handling, key -2 pages back and key -5 pages forward.
		if (key == -2) {
			scrollPage(false);
		} else if (key == -5) {
			scrollPage(true);
		}
	}

	// moves to the next entry, skipping hidden clips and paging links
	private void nextEntry() {
		// Wraps around. For example, with count 3, index 2 becomes 0. At least one entry must be
		// neither a hidden clip nor a paging link, or this recursion never ends.
		this.index++;
		if (this.index > this.count - 1) {
			this.index = 0;
		}
		Hashtable info = this.entries[this.index];
		if ((info instanceof ClipData) && ((ClipData) info).isHidden()) {
			nextEntry();
		} else if ((info instanceof ChannelPage) && ((ChannelPage) info).isPagingLink()) {
			nextEntry();
		} else {
			buildPage();
		}
	}

	private void previousEntry() {
		// Wraps the other way: with count 3, index 0 becomes 2. The same termination rule as in
		// nextEntry applies.
		this.index--;
		if (this.index < 0) {
			this.index = this.count - 1;
		}
		Hashtable info = this.entries[this.index];
		if ((info instanceof ClipData) && ((ClipData) info).isHidden()) {
			previousEntry();
		} else if ((info instanceof ChannelPage) && ((ChannelPage) info).isPagingLink()) {
			previousEntry();
		} else {
			buildPage();
		}
	}

	public final void onItemSelected(Component command) {
		// A press on anything other than a button moves focus back to the default button.
		if (!(command instanceof TextButton)) {
			selectItem(this.defaultCommand);
			repaint();
			return;
		}
		String id = (String) this.entries[this.index].get("id");
		if (command == this.playCommand) {
			this.channelCache.setCurrent(this.index);
			// The new callback is only constructed here; this screen keeps no reference to it.
			new PermissionCallback((ClipData) this.entries[this.index], this.channelList, this.parentScreen, 1);
		} else if (command == this.buyPackage1Command || command == this.buyPackage2Command || command == this.buyPackage3Command) {
			this.channelCache.reset();
			// Maps the pressed button back to its package index in bpkg.
			int buyIndex = 0;
			if (command == this.buyPackage1Command) {
				buyIndex = 0;
			} else if (command == this.buyPackage2Command) {
				buyIndex = 1;
			} else if (command == this.buyPackage3Command) {
				buyIndex = 2;
			}
			// When the clip is not allowed, the attempt is reported with the version, clip id,
			// package, country, country code and city, and an alert is shown instead of the store.
			if (!PermissionCallback.isAllowed(this.entries[this.index])) {
				// report the blocked purchase and tell the user the clip is unavailable here
				Hashtable data = new Hashtable();
				data.put("iid", new StringBuffer().append("").append(((Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()")).getVersion()).toString());
				data.put("clipid", new StringBuffer().append("").append(this.entries[this.index].get("id")).toString());
				try {
					// A missing bpkg array, or one shorter than buyIndex, just leaves the package
					// out of the report.
					data.put("bpkg", ((String[]) this.entries[this.index].get("bpkg"))[buyIndex]);
				} catch (Exception e) {
				}
				data.put("location", new StringBuffer().append("").append(this.app.getDataLoader().getCountry()).toString());
				data.put("ccode", new StringBuffer().append("").append(this.app.getDataLoader().getCountryCode()).toString());
				data.put("city", new StringBuffer().append("").append(this.app.getDataLoader().getCity()).toString());
				this.app.getUserSettings().send(3, data, true);
				// Alert id 15 returns through onAlertYes, which shows this screen again.
				new AlertScreen("Unavailable", new StringBuffer().append("Sorry, this video is currently unavailable in your region [Country: ").append(this.app.getDataLoader().getCountry()).append("].").append("\nIf we have identified your country incorrectly, Please use \"Contact Us\" from Help to reach out to us.").toString(), null, "Back", this, 15).show();
				return;
			}
			String bpkgId = ((String[]) this.entries[this.index].get("bpkg"))[buyIndex];
			ProductInfo pInfo = this.packages.findItem(bpkgId);
			boolean showLoader = false;
			// A multi-price package with no session first shows a loading view and sends request
			// 4. The store is then opened but not shown here.
			if (pInfo != null && pInfo.isMultiPrice() && this.app.getSessionId() == null) {
				try {
					showLoader = true;
					clearItems();
					setTitle("Loading...");
					this.loadingView = new BusyIndicator(this, 0, false);
					addItem(this.loadingView);
					addItem(new TextItem("Please wait...", 1));
					this.packages.sendRequest(4, null, this.entries[this.index], bpkgId, this.channelCache.getEntitlements().findItem(bpkgId).getType());
				} catch (Exception e2) {
				}
			}
			BuyPackageScreen store = this.packages.getStore();
			store.open(this.entries[this.index], this.parentScreen, this.channelList, this.index, buyIndex, this.lastSelection);
			if (!showLoader) {
				store.show();
			}
		} else if (command == this.openCommandAlt) {
			// The channel menu is switched to its loading layout and shown before the channel is
			// requested.
			if (!id.equals("") && id.length() > 0) {
				this.app.getChannelMenu().resetLayout();
				this.app.getChannelMenu().onShow();
				try {
					this.channelCache.openChannel(id, null, false, (String) this.entries[this.index].get("cdnkey"));
				} catch (Exception e3) {
				}
			}
		} else if (command == this.callCommand || command == this.smsCommand || command == this.launchCommand || command == this.openCommand) {
			// All four action buttons run the same premiumAction.
			AppCore.handleAction(this.premiumAction);
		}
	}

	public final void onAlertYes(int type) {
		switch (type) {
			case 15:
				onShow();
				return;
			default:
				return;
		}
	}

	public final void onAlertNo(int alertId) {
	}

	private final void scrollPage(boolean fwd) {
		if (fwd) {
			nextEntry();
		} else {
			previousEntry();
		}
		// Keeps the parent list focused on the shown entry. A parent that is not an ItemListScreen
		// makes the cast fail, and that exception is ignored.
		try {
			((ItemListScreen) this.parentScreen).scrollToIndex(this.index);
		} catch (Exception e) {
		}
	}

	protected final void onPageScroll(boolean fwd) {
		// Pages the same way as the keys; the superclass is always given false.
		scrollPage(fwd);
		super.onPageScroll(false);
	}
}
