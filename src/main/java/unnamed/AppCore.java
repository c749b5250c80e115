/*
 * Acts as the application's central singleton. initialize creates it once, shows the splash,
 * restores stored data, and then either shows the terms screen or starts the server sync; later
 * code reaches it through getInstance. It owns the main screens and a screen index that chooses
 * among home, channels and extras. It builds the main menu overlay and routes actions to calls,
 * SMS or platform URLs. It handles exit, optionally through an exit ad that calls back into
 * exitApp, caches credentials in a persistent store and builds hash keys from data.
 */
package unnamed;

import com.minezo.client.MinezoMIDlet8;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public class AppCore {
	/**
	 * Set only by initialize. getInstance and handleAction rely on it, so they must not run before
	 * initialize.
	 */
	private static AppCore instance=null;
	private MinezoMIDlet8 midlet;
	private CoreManager serverClient;
	private ChannelCache features;
	private DataLoader dataLoader;
	private UserSettings userSettings;
	/**
	 * Set by the first exitApp call when an exit ad is shown, so that the second call destroys the
	 * MIDlet.
	 */
	private boolean exiting;
	private String sessionId;
	private String lastChannel;

	/**
	 * 0 selects home, 2 channels and 3 extras. getCurrentScreen treats any other value as home.
	 */
	private int screenIndex;
	private SplashScreen splash;
	private TermsScreen setup;
	private HomeScreen homeScreen;
	private ChannelsScreen channelsScreen;
	private ChannelMenu channelMenu;
	private ChannelListScreen extrasScreen;
	private ChannelPage previousContent;
	private ChannelPage pendingContent;
	private ChannelPage activeContent;
	
	// Main menu entries
	ListItem homeItem;
	ListItem channelsItem;
	ListItem helpItem;
	ListItem shareItem;
	ListItem exitItem;
	
	/**
	 * Set after the first menu build even when icon loading failed, so loading is never retried.
	 */
	private boolean iconsLoaded;
	private boolean adShown;
	private String email;
	private String mobileNumber;

	private AppCore(MinezoMIDlet8 midlet) {
		exiting=false;
		homeItem=new ListItem("Home", null);
		channelsItem=new ListItem("Channels", null);
		helpItem=new ListItem("Help", null);
		shareItem=new ListItem("Share", null);
		exitItem=new ListItem("Exit", null);
		iconsLoaded=false;
		adShown=false;
		this.midlet=midlet;
	}
	/**
	 * Returns null until initialize has run.
	 */
	public static final AppCore getInstance() {
		return instance;
	}
	
	public final UserSettings getUserSettings() {
		if (userSettings==null)
			userSettings=new UserSettings();
		return userSettings;
	}

	/**
	 * @return the sessionId
	 */
	public final String getSessionId() {
		return sessionId;
	}

	/**
	 * @param sessionId the sessionId to set
	 */
	public final void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * @return the lastChannel
	 */
	public final String getLastChannel() {
		return lastChannel;
	}

	/**
	 * @param lastChannel the lastChannel to set
	 */
	public final void setLastChannel(String lastChannel) {
		this.lastChannel = lastChannel;
	}

	public final void showAd(ItemListScreen ret, String label, boolean allowEarlySkip, AdEntry entry) {
		
		// The ad screen displays itself from its constructor, so the reference does not need to be
		// kept.
		AdScreen ad=new AdScreen(ret, label, allowEarlySkip, entry);
	}
	
	public static final AppCore initialize(MinezoMIDlet8 midlet) {
		AppCore core;

		// Repeat calls return the existing core and ignore the new midlet.
		if (AppCore.instance!=null)
			return AppCore.instance;

		core=new AppCore(midlet);
		// The instance is published before the screens are built, because their constructors reach
		// the core through getInstance.
		AppCore.instance=core;

		UIManager.init(core.midlet);
		
		core.splash=new SplashScreen();
		core.splash.setMessage("Initializing...");
		
		core.features=new ChannelCache(core);
		core.splash.setMessage("Reading data...");
		core.initDataLoader();
		// load reads the data first and restore then applies it. The terms check below depends on
		// the restored state.
		core.dataLoader.restore();
		
		// The terms screen is shown until the user has accepted the terms
		if (!core.getDataLoader().isTermsAccepted())
		{
			core.splash.setMessage("Initializing...");
			core.setup=new TermsScreen();
			core.setup.onShow();
		} else {
			core.contactServer();
		}
		return AppCore.instance;
	}
	
	public final void contactServer()
	{
		// This also runs after the terms are accepted, so the splash may need to be shown again.
		// The terms screen reference is then dropped.
		if (UIManager.getCurrentScreen()!=splash)
			splash.onShow();
		if (setup!=null) {
			setup=null;
		}
		this.showSplashStatus(20,"Contacting Server...");
		try {
			// Sync failures are discarded, which leaves the splash at 20 percent.
			getServerClient().appSync(null);
		} catch (Exception e) {
		}
	}
	
	private boolean initDataLoader() {
		dataLoader=DataLoader.getInstance(this);
		dataLoader.load();
		return true;
	}
	
	public final DataLoader getDataLoader() {
		if (dataLoader==null)
			initDataLoader();
		return dataLoader;
	}
	
	/**
	 * Makes the home screen the current one
	 * @return the home screen
	 */
	public final HomeScreen selectHomeScreen() {
		screenIndex=0;
		return homeScreen;
	}

	/**
	 * Makes the channels screen the current one
	 * @return the channels screen
	 */
	public final ChannelsScreen selectChannelsScreen() {
		screenIndex=2;
		return channelsScreen;
	}

	/**
	 * Makes the extras screen the current one
	 * @return the extras screen
	 */
	public final ChannelListScreen selectExtrasScreen() {
		screenIndex=3;
		return extrasScreen;
	}
	
	/**
	 * @return the channel menu
	 */
	public final ChannelMenu getChannelMenu() {
		return channelMenu;
	}

	public final HomeScreen getHomeScreen() {
		return homeScreen;
	}

	public final ChannelListScreen getExtrasScreen() {
		return extrasScreen;
	}

	public final ChannelsScreen getChannelsScreen() {
		return channelsScreen;
	}

	public final MinezoMIDlet8 getMidlet() {
		return midlet;
	}

	/**
	 * The stream manager asks the session whether a channel plays as a playlist; no screen plays one.
	 */
	public final AppCore getSession() {
		return this;
	}

	public final boolean isPlaylistMode() {
		return false;
	}

	public final CoreManager getServerClient() {
		if (serverClient==null) {
			serverClient=CoreManager.getInstance();
			// The same feature cache is passed for three of the init arguments, and its
			// entitlements helper becomes the billing listener.
			serverClient.init(getFeatures(), getFeatures(), getFeatures(), null, midlet);
			serverClient.setBillingListener(getFeatures().getEntitlements().getHelper());
		}
		return serverClient;
	}
	
	public final ChannelCache getFeatures() {
		if (features==null) {
			features=new ChannelCache(this);
		}
		return features;
	}
	
	/**
	 * With showExitAd set, the first call only shows the exit ad and marks exiting, so the ad's own
	 * call back here reaches destroyApp. Without showExitAd the application is destroyed at once.
	 */
	public final synchronized void exitApp() {
		// The exit ad is created as skippable, so its close or click path calls exitApp again. By
		// then exiting is true, and the else branch destroys the MIDlet.
		if (!exiting && AdScheduler.showExitAd) {
			exiting=true;
			// The exit ad calls back here once it closes
			showAd(null,
					"appexit",
					true,
					null);
		} else {
			try {
				midlet.destroyApp(false);
			} catch (Exception mide) {
				mide.printStackTrace();
			}
		}
	}
	
	public final ChannelPage getActiveContent() {
		return activeContent;
	}
	
	public final void setActiveContent(ChannelPage content) {
		activeContent=content;
	}
	
	public final ChannelPage getPreviousContent() {
		return previousContent;
	}
	
	public final void setPreviousContent(ChannelPage content) {
		previousContent=content;
	}
	
	public final ChannelPage getPendingContent() {
		return pendingContent;
	}
	
	public final void setPendingContent(ChannelPage content) {
		pendingContent=content;
	}
	
	/**
	 * Requires features to be set, as initialize does. The channels and extras screens are built
	 * only when the cache reports content for them.
	 */
	public final void initScreens(boolean swipeSupported) {
		try {
			homeScreen=new HomeScreen();
		} catch (Exception e) {

		}
		if (swipeSupported)
			homeScreen.onShow();
		screenIndex=0;
		
		if (features.hasChannels())
		{
			channelsScreen=new ChannelsScreen();
		}
		if (features.hasExtras())
		{
			extrasScreen=new ChannelListScreen();
		}
		channelMenu=new ChannelMenu();
		
		// With neither channels nor extras there is no other page to swipe to.
		if (!features.hasExtras() && !features.hasChannels()) {
			homeScreen.setPageScrolling(false);
		}
		ThemeConfig.refresh(null);
	}
	
	public final boolean openPlatformUrl(String url) {
		try {
			synchronized(this) {
				// In MIDP a true result means the request can only be handled after the MIDlet
				// exits, so the application exits.
				if (midlet.platformRequest(url)) {
					exitApp();
				}
			}
		} catch (Exception e) {
		}
		// Returns true whether or not the request succeeded.
		return true;
	}
	
	/**
	 * @param progress
	 * @param message
	 */
	public final void showSplashStatus(int progress, String message) {
		splash.setProgress(progress,message);
	}

	public final void finishSplash() {
		splash.stopAnimation();
	}
	
	/**
	 * Shows the main menu as an overlay of the given screen.
	 * The menu icons are loaded on the first call.
	 * @param screen
	 */
	public final void showMainMenu(ItemListScreen screen) {

		if (!iconsLoaded) {
			try {
				UIManager.updateScreenSize();
		          String sizeFolder;
		                
		          // Small screens use the small icon set
		          if (UIManager.getScreenSizeName().equalsIgnoreCase("128x160")
		          || UIManager.getScreenSizeName().equalsIgnoreCase("176x220"))
		        	  sizeFolder="/s_menu";
		          else
		        	  sizeFolder="/l_menu";
		          
		          homeItem.setIcon(Image.createImage(sizeFolder+"/icohom.png"));
		          if (features.hasChannels())
		        	  channelsItem.setIcon(Image.createImage(sizeFolder+"/icochan.png"));
		          helpItem.setIcon(Image.createImage(sizeFolder+"/icohlp.png"));
		          shareItem.setIcon(Image.createImage(sizeFolder+"/icoshr.png"));
		          exitItem.setIcon(Image.createImage(sizeFolder+"/icoexi.png"));
		         
			} catch (Exception e) {
			}
		    iconsLoaded=true;
		}
		Vector items=new Vector();
		items.addElement(homeItem);
		if (features.hasChannels()) {
			items.addElement(channelsItem);
		}
		items.addElement(helpItem);
		items.addElement(shareItem);
		items.addElement(exitItem);
		// After the overlay opens, the soft keys change and a MainMenuListener bound to this core
		// and the host screen receives the selections.
		screen.showOverlay(screen,null,items);
	    
		screen.setSoftKeys("Menu", null);
		screen.setOverlayListener(new MainMenuListener(this, screen));
	}

	/**
	 * @param screenIndex the screenIndex to set
	 */
	public final void setScreenIndex(int screenIndex) {
		this.screenIndex = screenIndex;
	}

	/**
	 * Returns the screen selected by the current screen index
	 * @return
	 */
	public final ItemListScreen getCurrentScreen() {
		ItemListScreen screen;
		switch(screenIndex) {
		case 2:
			screen=selectChannelsScreen();
			break;
		case 3:
			screen=selectExtrasScreen();
			break;
		case 0:
		default:
			screen=selectHomeScreen();
		}
		
		return screen;
	}
	
	public static void handleAction(Action action) {
		if (action==null)
			return;
		
		// Type 0 dials the target, types 1 and 2 send an SMS with the target and parameter, and
		// types 3 to 5 open the target as a URL. Other types do nothing.
		switch(action.getType()) {
		case 0:
			// Phone call
			instance.openPlatformUrl("tel:"+action.getTarget());
			break;
		case 1:
		case 2:
			SmsSender download=new SmsSender((byte)0, action.getTarget(), action.getParameter());
			download.start();
			break;
		case 3:
		case 4:
		case 5:
			instance.openPlatformUrl(action.getTarget());
			break;
		default:
			break;
		}
	}
	
	public final void setAdShown(boolean shown)
	{
		this.adShown=shown;
	}	
	
	public final boolean isAdShown()
	{
		return adShown;
	}


	public final void saveCredentials(String emailVal, String mobileVal) {
		// Both values are stored, then the email is cached. A null mobile number leaves the cached
		// number unchanged.
		PersistHash persist=(PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");
		try {
			persist.put("em", emailVal);
			persist.put("mn", mobileVal);
		} catch (Exception e) {
		}
		email=emailVal;
		if (mobileVal!=null)
			mobileNumber=mobileVal;
	}

	public final String[] loadCredentials() {
		// Only missing values are read from the store. Read failures leave them null.
		if ((email==null)||(mobileNumber==null)) {
			PersistHash persist=(PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");
			try {
				if (email==null)
					email=persist.getString("em");
				if (mobileNumber==null)
					mobileNumber=persist.getString("mn");
			} catch (Exception e) {
			}
		}
		return new String[] {email, mobileNumber};
	}
	
	static AppCore peekInstance() {
		return AppCore.instance;
	}

	/**
	 * Leaves every field unset, unlike the private constructor, and does not register itself as
	 * the instance.
	 */
	public AppCore() {
	}
	
    /* Builds a key from two hashes of the given data,
    prefixed by the application key */
    public static String buildHashKey(String data, String appKey) {
        // The result is an 8-character key followed by the multiplier-15 hash and then the
        // multiplier-31 hash, each written as signed decimal. For example, data "AB" gives
        // 15*65+66=1041 and 31*65+66=2081, so the suffix is "10412081". Null or empty data gives a
        // bare key.
        StringBuffer output = new StringBuffer();

        output.append(hashOf15(data));

        output.append(hashOf31(data));

        // Keys longer than 8 characters are cut to 8. Shorter keys overwrite the start of the
        // fixed default, so "abc" keeps its three characters and takes the last five from the
        // default. A null key uses the whole default.
        if(appKey!=null && appKey.length()!=8) {
            if(appKey.length()>8) {
                appKey=appKey.substring(0,8);
            } else {
                char appKeyBuf[] = "tcelmipp".toCharArray();

                for(int i=0; i<appKey.length();i++) {
                    appKeyBuf[i] = appKey.charAt(i);
                }
                appKey=new String(appKeyBuf);
            }
        }
        if(appKey==null) {
            return "tcelmipp"+new String(output);
        }
        return appKey+new String(output);
    }

    private static char[] hashOf31(String data) {
          char hashedData[];
          if(data!=null && data.length()>0) {
              int hash = 0;
              char input[] = data.toCharArray();
              int size = data.length();
              for (int i = 0; i < size; i++) {
                  // The int multiply wraps on overflow, and the short cast keeps the low 16 bits.
                  // The text therefore lies between -32768 and 32767 and may start with a minus
                  // sign.
                  hash = (int) (hash * (31) + input[i]);
              }
              hashedData = ("" + (short)hash).toCharArray();
              return hashedData;
          } else return new char[0];
    }

    private static char[] hashOf15(String data) {
        char hashedData[];
        if(data!=null && data.length()>0) {
            int hash = 0;
            char input[] = data.toCharArray();
            int size = data.length();
            for (int i = 0; i < size; i++) {
                // Uses the same scheme as hashOf31 with multiplier 15.
                hash = (int) (hash * (15) + input[i]);
            }
            hashedData = ("" + (short)hash).toCharArray();
            return hashedData;
        } else return new char[0];
    }
}
