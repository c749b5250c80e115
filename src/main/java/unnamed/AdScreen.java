/*
 * Shows a full-screen ad driven by a small state machine. While waiting it paints a loading text;
 * once attach receives an ad, it draws the ad image centred with Visit and Skip or Exit soft keys.
 * Every setState call cancels the pending timer and, for the waiting and shown states, schedules
 * an AdTimeoutTask that later calls setState(-1) to advance. Timeouts lead through expiry to
 * closing, which either exits the application in skippable mode or shows the return screen. A
 * click opens the ad's action URL first and then leaves the same way.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdScreen extends ItemListScreen implements AdListener
{
	private ItemListScreen returnScreen;
	private String label;
	private boolean skippable=false;
	private AdTimeoutTask timeoutTask;
	private Timer timer;

	/**
	 * These values match the numeric case labels in setState's switch, so changing one means
	 * changing both.
	 */
	private static int STATE_INIT=0;
	private static int STATE_SKIP_PENDING=1;
	private static int STATE_SKIP_ENABLED=2;
	private static int STATE_AD_SHOWN=3;
	private static int STATE_EXPIRED=4;
	private static int STATE_CLICKED=5;
	private static int STATE_CLOSING=6;

	private int state=STATE_INIT;
	
	private Image adImage=null;
	private String adUrl=null;

	private String loadingText="Fetching Ad...";
	private String visitLabel="Visit";
	private String skipLabel="Skip Ad";
	private String exitLabel="Exit";

	/**
	 * When skippable, closing or clicking exits the application. Otherwise returnScreen is shown,
	 * so it must be non-null then.
	 */
	public AdScreen(ItemListScreen returnScreen, String label, boolean skippable, AdEntry entry) {
		this.label = label;
		this.returnScreen = returnScreen;
		this.skippable = skippable;
    	
		// The screen is shown before any ad is requested, so the loading text is visible while the
		// scheduler works.
		onShow();
		// Without an entry, the INIT timeout starts and an ad is requested from the scheduler.
		// attach switches to AD_SHOWN when the ad arrives.
		if (entry==null)
		{
			setState(STATE_INIT);
			// Requests an ad of type 4 with this screen as listener. The scheduler answers through
			// attach.
			AdScheduler.getInstance().start(this, 4, false);
		} else {
			attach(entry);
		}
		
	}

	public final void paintItems(Graphics g) {
		ThemeConfig config=ThemeConfig.getInstance();
		
		g.setFont(config.getDefaultFont());
		g.setColor(ThemeConfig.getInstance().getColor(ThemeConfig.splashBg));
		g.fillRect(0, 0, UIManager.getScreenWidth(), UIManager.getScreenHeight());
		
		if (adImage!=null)
		{
			g.drawImage(adImage,
					(UIManager.getScreenWidth()-adImage.getWidth())/2,
					(UIManager.getScreenHeight()-adImage.getHeight())/2,
					0);
			return;
		}
		
		g.setColor(ThemeConfig.getInstance().getColor(ThemeConfig.splashFg));
		g.drawString(loadingText,
				(UIManager.getScreenWidth()-config.getDefaultFont().stringWidth(loadingText))/2,
				(UIManager.getScreenHeight()-config.getDefaultFont().getHeight())/2,
				0);
		
	}
	
	public final void onPointerPressed(int x, int y) {
		// Only taps whose height falls inside the centred image count; x is not checked. On a 320
		// px screen with a 200 px image, y must be strictly between 60 and 260.
		if (adImage!=null && state==AdScreen.STATE_AD_SHOWN) {
			if(y > (UIManager.getScreenHeight()-adImage.getHeight())/2
			   && y < (UIManager.getScreenHeight()+adImage.getHeight())/2) {
			   	setState(AdScreen.STATE_CLICKED);	
			}
 	    } 
	}

	public final String getLabel() {
		return label;
	}

	public final void attach(AdEntry entry) {
		setState(AdScreen.STATE_AD_SHOWN);
		if (skippable)
			setSoftKeys(visitLabel, exitLabel);
		else
			setSoftKeys(visitLabel, skipLabel);
		// The ad id is turned into an image URL. The scheduler's cached copy is then cleared so
		// the same ad is not served again.
		adImage=ImageLoader.loadImage(ImageLoader.resolveUrl(entry.adId, 3), 0);
		adUrl = entry.action;
		AdScheduler.clearCachedAd(entry.adId);
		repaint();
	}
	
	/**
	 * Moves to the given state, or to the next one when -1 is passed. Synchronized, as the timeout
	 * calls it from the timer's thread.
	 */
	public final synchronized void setState(int newState) {

		if(timer!=null) {
			timer.cancel();
			timer=null;
		}
	
		if(timeoutTask!=null) {
			timeoutTask.cancel();
			timeoutTask=null;
		}

		// Advancing steps INIT to SKIP_PENDING, SKIP_PENDING to SKIP_ENABLED, and SKIP_ENABLED or
		// AD_SHOWN to EXPIRED. In the other states -1 leaves the state unchanged.
		if (newState==-1)
		{
			if(state==STATE_INIT) {
				state=AdScreen.STATE_SKIP_PENDING;
			} else if (this.state==AdScreen.STATE_SKIP_PENDING) {
				state=AdScreen.STATE_SKIP_ENABLED;
			} else if (state==AdScreen.STATE_SKIP_ENABLED || state==AdScreen.STATE_AD_SHOWN) {
				state=AdScreen.STATE_EXPIRED;
			}
		} else {
			state=newState;
		}

		// Only INIT, SKIP_PENDING, SKIP_ENABLED and AD_SHOWN get a timeout. The expired, clicked
		// and closing states schedule nothing.
		int timeoutMs=0;

		if (state==AdScreen.STATE_INIT) {
			timeoutMs=AdScheduler.defaultTimeoutMs;
		} else if (state==AdScreen.STATE_SKIP_PENDING) {
			timeoutMs=AdScheduler.shortTimeoutMs;
		} else if (state==AdScreen.STATE_SKIP_ENABLED || state==AdScreen.STATE_AD_SHOWN) {
			timeoutMs=AdScheduler.longTimeoutMs;
		}

		if (timeoutMs>0) {
			if(timer==null)
				timer=new Timer();
			if (timeoutTask==null)
				timeoutTask=new AdTimeoutTask(this);
			// A new Timer and task are made on each call because both were cancelled above, and a
			// cancelled TimerTask cannot be scheduled again.
			timer.schedule(timeoutTask, timeoutMs);
		}
		
		switch (state) {
			case 0: // init
				break;
			case 1: // skip pending
				if (skippable)
					setSoftKeys(null,exitLabel);
				else
					setSoftKeys(null,skipLabel);
				break;
			case 2: // skip enabled
				break;
			case 3: // ad shown
				if (skippable)
					setSoftKeys(visitLabel,exitLabel);
				else
					setSoftKeys(visitLabel,skipLabel);
				break;
			case 4: // expired
				// Expiry is not a resting state: it moves straight to CLOSING through a nested
				// call.
				setState(STATE_CLOSING);
				break;
			case 6: // closing
				if(skippable) {
					AppCore.getInstance().exitApp();
				} else {
					returnScreen.onShow();
				}
				break;
			case 5: // clicked
				try {
					// Failures of the platform request are ignored so the screen still closes.
					AppCore.getInstance().getMidlet().platformRequest(adUrl);
				} catch(Exception e) {}
				if(skippable) {
					AppCore.getInstance().exitApp();
				} else {
					returnScreen.onShow();
				}
				break;
		}
	}
	
	protected final void openOverlay() {
		setState(STATE_CLICKED);
	}
	
	protected final void onBack() {
		setState(STATE_CLOSING);
	}
}
