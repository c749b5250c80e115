/*
 * Builds a static about page: a centred build-info text, the logo image and three centred text
 * lines, separated by spacers sized from the height left over after measuring them. All layout is
 * computed once in the constructor from the current content width and view height. The Back soft
 * key returns to the screen that opened this one.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class AboutScreen extends ItemListScreen {
	private MIDlet midlet;
	private CanvasScreen navigator;
	private ImageItem logoItem;
	private TextItem buildInfoText;
	private TextItem websiteText;
	private TextItem copyrightText;
	private TextItem poweredByText;

	/**
	 * Height of the loaded logo in pixels. It stays 0 when the image could not be loaded, so the
	 * layout then counts only the text.
	 */
	private int logoHeight;

	public AboutScreen(CanvasScreen navigator, MIDlet midlet) {
		Image logo=null;
		String buildVersion;
		String buildNo;
		int textHeight;
		int componentsHeight;
		int freeHeight;
		int margin;

		this.navigator=navigator;
		this.midlet=midlet;

		setTitle("About");
	    
		try {
			logo=Image.createImage("/128x160/logo.png");
			if(null == logo) {
	            logo = Image.createImage("/appicon.png");
			}
			logoItem=new ImageItem(logo, 1);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// logoItem is only set when createImage succeeded, so logo is non-null inside this branch.
		if (null != logoItem) {
			logoHeight = logo.getHeight();
		}
	    
		setSoftKeys(null, "Back");
		
		ThemeConfig config=ThemeConfig.getInstance();
		
		// Add the build version
		buildVersion=this.midlet.getAppProperty("Minezo-Build-Version");
		// Keeps only the part after the last dot, so a build version of 1.2.345 gives 345. With no
		// dot the whole string is kept.
		buildNo=buildVersion.substring(buildVersion.lastIndexOf('.')+1);
		buildInfoText=new TextItem("Acme Audio Free\n"
								      +"V "
		                              +this.midlet.getAppProperty("MIDlet-Version")
		                              +" (Beta) \nBuild - "
		                              +buildNo);
		buildInfoText.setAlignment(1);
		// computeSize returns width and height, and index 1 is the height. The heights of all four
		// text items are summed to find the free space.
		textHeight=buildInfoText.computeSize(config,
		                                     getContentWidth(),
		                                     config.getDefaultFont().getHeight())[1];
		
		// Add the copyright
		copyrightText=new TextItem("(c) Northwind Labs");
		copyrightText.setAlignment(1);
		textHeight+=copyrightText.computeSize(config,
		                                     getContentWidth(),
		                                     config.getDefaultFont().getHeight())[1];

		// Add the credit line
		poweredByText=new TextItem("Powered by Northwind");
		poweredByText.setAlignment(1);
		textHeight+=poweredByText.computeSize(config,
		                                     getContentWidth(),
		                                     config.getDefaultFont().getHeight())[1];

		// Add the URL
		websiteText=new TextItem("(www.northwind.example)");
		websiteText.setAlignment(1);
		textHeight+=websiteText.computeSize(config,
		                                     getContentWidth(),
		                                     config.getDefaultFont().getHeight())[1];

		componentsHeight=textHeight+logoHeight;
		
		
		freeHeight = getViewHeight()-componentsHeight;
		
		// Splits the leftover height into ninths, with half a font line as the minimum. For
		// example, a 300 px view with 210 px of items leaves 90, giving 10; with a 16 px font the
		// minimum is 8, so 10 stays. Negative free space also ends at the minimum.
		margin = freeHeight/9;
		if(margin<config.getDefaultFont().getHeight()/2)
			margin=config.getDefaultFont().getHeight()/2;
		
		// Only 240x320 screens keep the computed margin
		if(!ImageLoader.getResolution().equalsIgnoreCase("240x320"))
		{
			// On every other resolution the spacers shrink to one pixel, so only the 240x320
			// layout spreads out.
			margin=1;	
		}
		
		if(null != buildInfoText) {
		    // Spacers use half the margin before each text block and a full margin above the logo.
		    addItem(new Spacer(margin/2));
			addItem(buildInfoText);
		}

		if(null != logoItem) {
		    addItem(new Spacer(margin));
			addItem(logoItem);
		}

		if(null != copyrightText) {
		    addItem(new Spacer(margin/2));
		    addItem(copyrightText);
		}
		
		if(null != poweredByText)
		{
			// Outside 240x320 the margin is 1, so this gap is 4 px. On 240x320 it is twice the
			// computed margin.
			if(!ImageLoader.getResolution().equalsIgnoreCase("240x320"))
				addItem(new Spacer(margin*4));
			else
				addItem(new Spacer(margin*2));
				
		    addItem(poweredByText);
		}
		
		if(null != websiteText) {
		    addItem(websiteText);
		}
	}

	/**
	 * Back hands control to the navigator passed in, without rebuilding this screen.
	 */
	protected final void onBack() {
		this.navigator.onShow();
	}
}
