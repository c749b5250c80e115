package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Top level screen of the extras tab. It lists the
 * available channels as captioned thumbnails; ads are
 * inserted into the list as banners.
 */
public final class ChannelListScreen extends ItemListScreen implements AdListener, SelectionListener {

	/**
	 * entries and the displayed items share indices, and attach keeps them in step. itemViews
	 * covers only what loadContent built, so ads inserted later are not in it.
	 */
	private Vector entries;
	private CaptionedImage[] itemViews;
	private ChannelPage content;
	private AppCore app=AppCore.getInstance();
	private ChannelCache features=app.getFeatures();
	/**
	 * Maps a thumbnail URL to the view still showing the placeholder. loadThumbnail fills the view
	 * and removes the entry.
	 */
	private final Hashtable imageCache=new Hashtable();
	private final Image placeholderImage=ImageLoader.getLoadingImage();
	private BusyIndicator loadingSpinner;
	private final TextItem loadingText=new TextItem("Please wait...", 1);
	private boolean itemsInserted=false;

	public ChannelListScreen() {
		AppCore.getInstance().showMainMenu(this);
		setSoftKeys(null, "Back");

		setSelectionListener(this);

		itemsInserted=false;
		setTitle("Extras");
		AppCore.getInstance().showMainMenu(this);
		this.setSoftKeys("Menu", "Back");
		setPageScrolling(true);
		if (loadingSpinner==null)
			loadingSpinner=new BusyIndicator(this, 0, false);
		addItem(loadingSpinner);
		addItem(new TextItem("Loading,\nplease wait...",1));
		
		if (UIManager.isPointerSupported())
			setNavigationMode(4);
	}


	/**
	 * Keys -5 and -2 switch pages unless the overlay is open. -8 restores the soft keys and is
	 * still passed on.
	 */
	protected final void handleKey(int keyCode)
	{
		if(keyCode==-5 && !isOverlayShown())
		{
			onPageScroll(true);
			return;
		}
		else if(keyCode==-2 && !isOverlayShown())
		{
			onPageScroll(false);
			return;
		}
		if (keyCode==-8) {
			this.setSoftKeys("Menu", "Back");
		}
		super.handleKey(keyCode);
		
	}
	
	/**
	 * Rebuilds the list from page, removing the spinner first. An empty list shows the wait
	 * text and returns early. Exceptions while building are discarded, so the list may be partial.
	 */
	public final synchronized void loadContent(ChannelPage page) {
		setSoftKeys("Menu", "Back");
		try {
			if (loadingSpinner!=null) {
				loadingSpinner.stop();
				loadingSpinner = null;
			}
			clearItems();
			content=page;
			entries=content.getItems();
			int nItems=entries.size();
			itemViews=new CaptionedImage[nItems];

			String categoryTitle=(String) content.get("title");

			if (categoryTitle!=null)
				setTitle(TextUtils.truncate(categoryTitle,
	                           UIManager.getRenderer().getDefaultFont(),
	                           UIManager.getCurrentScreen().getWidth()-10));
			else
				setTitle("Channels");

			if(nItems<=0) {
				addItem(loadingText);
				return;
			}

			// For example, 240 px content minus 16 px of edges minus a 40 px icon leaves 184 px
			// for the caption.
			int textWidth = UIManager.getCurrentScreen().getContentWidth()
							  												- 16 //edges
							  												- placeholderImage.getWidth(); //icon
			Enumeration e=entries.elements();
			String name;
			Hashtable dataItem;
			String imageUrl;
			Image image;
			int n=0;
			while(e.hasMoreElements()) {
				dataItem=(Hashtable) e.nextElement();
				name=TextUtils.truncate((String) dataItem.get("title"),
	                           UIManager.getRenderer().getDefaultFont(),
							   textWidth);
				if (dataItem instanceof ClipData && ((ClipData) dataItem).isHidden())
				{
					imageUrl = ImageLoader.resolveUrl((String) dataItem.get("thumb"), 3);
					image=ImageLoader.loadImage(imageUrl, 3); 
					itemViews[n]=new BannerItem(null, image);
				} else {
					imageUrl = ImageLoader.resolveUrl((String) dataItem.get("thumb"), 2);
					image=ImageLoader.loadImage(imageUrl, 2);
					itemViews[n]=new CaptionedImage(name, image, 4);
					// Still loading: remember the view so the thumbnail can be set later
					if(image==ImageLoader.getLoadingImage())
						imageCache.put(imageUrl, itemViews[n]);
				}
				addItem(itemViews[n]);
				n++;
			}

		} catch (Exception e) {
		}
		// Don't leave the focus on a banner
		if(itemViews!=null && getFocusIndex()+1<itemViews.length
		   && itemViews[getFocusIndex()]!=null
		   && itemViews[getFocusIndex()] instanceof BannerItem
		   && itemViews[getFocusIndex()+1]!=null)
			this.scrollToIndex(getFocusIndex()+1);
		
	}

	/**
	 * Entries that are not ClipData are channels, played after the channel menu is shown. Banners
	 * run their stored action, and other clips open VideoInfo with this screen to return to.
	 */
	public final void onItemSelected(Component component) {
		if (isOverlayShown() || entries==null || entries.elementAt(getFocusIndex())==null)
			return;
		Object dataItem;

		if((dataItem = entries.elementAt(getFocusIndex())) != null) {
			if (!(dataItem instanceof ClipData)) {
				String channelId=(String) ((Hashtable)dataItem).get("id");
				try {
							app.getChannelMenu().resetLayout();
							app.getChannelMenu().onShow();
						features.openChannel(channelId, null, false,
								(String) ((Hashtable)dataItem).get("cdnkey"));
				} catch (Exception e) {
				}
			} else {
				// A banner runs its action, any other clip
				// opens its detail screen
				Hashtable item=(ClipData) dataItem;
				if(((ClipData)dataItem).isHidden()) {
					onEnter();
					AppCore.handleAction(new Action((String) item.get("action")));
				} else {
					// Re-enables the ad offset in getImageAt until attach inserts an ad while
					// VideoInfo is current.
					itemsInserted=false;
					VideoInfo info=new VideoInfo(content, getFocusIndex(), this);
					info.onShow();
					hide();
				}
			}
		}
	}

	protected final void openOverlay() {
		if (isOverlayShown())
			return;
		else
			super.openOverlay();
	}

	protected final void onBack() {
		if(isOverlayShown()) {
			super.onBack();
		} else {
			if (loadingSpinner!=null)
			{
				loadingSpinner.stop();
				loadingSpinner=null;
			}
			AppCore.getInstance().selectHomeScreen().onShow();
			
		}
	}

	public final void onShow() {
		features.release();
		super.onShow();
	}
		
	/**
	 * URLs not waiting in the cache are ignored. Each URL is applied once and then removed.
	 */
	public final synchronized void loadThumbnail(String imageUrl) {
		if(imageCache.isEmpty())
			return;
		try {
			if (imageUrl==null || imageUrl.length()<=0)
			{
				return;
			}
	        Object view;
	        if ((view = imageCache.get(imageUrl)) == null) {
	        	return;
	        }
			((CaptionedImage) view).setImage(ImageLoader.loadImage(imageUrl, 2));

			repaint();
			imageCache.remove(imageUrl);
			
		} catch (Exception e) {
		}
	}


	/**
	 * true goes to home. false goes to channels when they exist, otherwise home.
	 */
	protected final void onPageScroll(boolean startPage) {			
		if(!startPage && app.getFeatures().hasChannels())
		{
			AppCore.getInstance().selectChannelsScreen().onShow();
		} else {
			AppCore.getInstance().selectHomeScreen().onShow();
		}
		super.onPageScroll(false);
	}

	
	public final void onEnter()
	{
		requestAd(this, 1, features.getChannelLabel(), true);
		super.onEnter();		
	}

	/**
	 * Type 1 falls back to type 2 and then type 3 when not preferred. Types 2 and 3 have no
	 * fallback. ChannelsScreen asks the same way.
	 */
	static void requestAd(AdListener screen, int type, String key, boolean preroll)
	{
		if ((type==1 && AdScheduler.channelAdType1)
		|| (type==2 && AdScheduler.channelAdType2)
		|| (type==3 && AdScheduler.channelAdType3)) {
			AdScheduler.getInstance().start(screen, type, preroll);
		} else if (type==1 && AdScheduler.channelAdType2) {
			requestAd(screen, 2, key, preroll);
		} else if (type==1 && AdScheduler.channelAdType3) {
			requestAd(screen, 3, key, preroll);
		}		
	}
	
	public final String getLabel() {
		return features.getChannelLabel();
	}
	
	public final void attach(AdEntry entry) {
		// Stops getImageAt from subtracting the ad offset while VideoInfo is using this list.
		if (insertAd(this, entries, entry) && UIManager.getCurrentScreen() instanceof VideoInfo)
			itemsInserted=true;
	}

	/**
	 * Loads an advertisement and inserts it into the
	 * channel list, this screen's or ChannelsScreen's. Returns true when a top banner went in.
	 */
	static boolean insertAd(ItemListScreen screen, Vector entries, AdEntry entry) {
		boolean top=false;
		try {
			Image adImage=ImageLoader.loadImage(ImageLoader.resolveUrl(entry.adId, 3), 1);
			// An image matching the failed image, compared by hash code, means no ad is inserted.
			if(adImage.hashCode()==ImageLoader.getLargeLoadingImage().hashCode())
				return false;
			Hashtable adData=new ClipData();
			if (entry!=null) {
				adData=new ClipData(3);
				adData.put("title", entry.title);
				if (entry.action!=null)
					adData.put("action", entry.action);
				if (entry.adId!=null)
					adData.put("thumb", entry.adId);
			}
			
			boolean advanceAtFirstAd=false;
	
			// Keeps at most one such ad. count leaves it out, and the new position is in
			// 0..count. For example, 5 items including an old ad gives count=4 and a position in 0..4.
			if (AdScheduler.channelAdType3) {
				// Replace any earlier ad and put the new one at a random position
				int count=entries.size();
				int adIndex=AdScheduler.indexOfType3(entries);
				if (adIndex!=-1)
				{
					count-=1;
					entries.removeElementAt(adIndex);
					screen.removeItemAt(adIndex);
				}
				
				int position=Action.randomInt(100)%(count+1);
				entries.insertElementAt(adData, position);
				screen.insertItem(new BannerItem(null,adImage), position);
				
			} else if (entry.isType1()) {
				// An existing top banner is replaced in both lists. Otherwise the banner is
				// inserted and the focus is moved on one place so it stays on the same item.
				if (screen.getItem(0) instanceof BannerItem)
				{
					screen.setItem(new BannerItem(null, adImage), 0);
					entries.removeElement(entries.elementAt(0));
				} else {
					screen.insertItem(new BannerItem(null, adImage), 0);
					advanceAtFirstAd=true; 
				}
				entries.insertElementAt(adData, 0);
				
				top=true;
			
				requestAd((AdListener) screen, 2, ((AdListener) screen).getLabel(), false);
	
			} else if (entry.isType2()) {
				int lastPos=entries.size()-1;
				// An existing last banner is replaced, otherwise the banner is appended.
				if (screen.getItem(lastPos) instanceof BannerItem)
				{
					screen.setItem(new BannerItem(null, adImage), lastPos);
					entries.removeElement(entries.elementAt(lastPos));
				} else {
					screen.addItem(new BannerItem(null, adImage));
				}
				entries.addElement(adData);
			}
			
			// The modulo keeps the focus within the list.
			if (advanceAtFirstAd)
				screen.scrollToIndex((screen.getFocusIndex()+1)%entries.size());
		} catch(Exception e){}
		screen.repaint();
		return top;
	}
	
	/**
	 * Maps a position in entries to itemViews, which lack the type-3 ad. For example, with the ad at
	 * 2, position 5 reads itemViews[4].
	 */
	public final Image getImageAt(int position)
	{
		// Skip the inserted ad when it lies before the requested position
		if (AdScheduler.indexOfType3(entries)!=-1 && AdScheduler.indexOfType3(entries)<position && !itemsInserted)
		{
			position--;
		}
		
		return itemViews[position].getImage();
	}
}
