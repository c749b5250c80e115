/*
 * Loads a theme for the current screen size from an XML resource into fonts and an indexed color
 * table, and draws shared UI elements from it. Each color slot is a static byte index handed out
 * in declaration order. The constructor, reached through getInstance, parses the theme once and
 * fills the table through parseHexColor and setColor; drawing code reads the slots back through
 * getColor. Fonts come in plain and touch variants, chosen by the pointer-support flag read at
 * construction. The drawing helpers combine those fonts and colors with sizes given by the caller,
 * and the cached gauge image is rebuilt when its color or the static size class set by
 * setSizeClass changes.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ThemeConfig {
	/**
	 * Read once at construction. Every font getter returns the touch variant when this is true,
	 * and nothing changes it afterwards.
	 */
	private boolean touchMode = UIManager.isPointerSupported();
	/**
	 * Stored in place of an explicit 0 color, so that 0 in colors can keep meaning "never set".
	 * getColor maps it back to 0.
	 */
	private int ZERO_SUBSTITUTE = 0x1000000;
    /**
     * Plain-mode fonts filled by loadFont from the theme. Each stays null if its tag is absent or
     * fails to parse.
     */
    private Font defaultFont;
    private Font menuFont;
    private Font titleFont;
    private Font subtitleFont;
    
    /**
     * Touch-mode counterparts of the fonts above, returned instead of them when touchMode is set.
     */
    private Font defaultFontTouch;
    private Font menuFontTouch;
    private Font titleFontTouch;
    private Font subtitleFontTouch;
    
    /**
     * The raw bg_img value from the splash tag. getBgImagePath may rewrite it with a leading
     * slash.
     */
    private String bgImageName;
    /**
     * Defaults to tiling. Only a tile_splash value equal to "false", ignoring case, turns it off.
     */
    private boolean tileSplash = true;
	
    /**
     * Static initializers run in textual order, so each color field below receives the next value
     * of this counter, starting at 0, and every slot gets a distinct index into colors. The
     * counter is a byte, so the scheme holds only while the number of slots stays within the byte
     * range.
     */
    private static byte colorIndexCounter = 0;
	
	//Global Theme:
	private static byte globalBg = colorIndexCounter++;
	/**
	 * Slots declared private are read only by this class's own drawing code. Public slots are the
	 * ones other classes can pass to getColor.
	 */
	public static final byte globalFg = colorIndexCounter++;
	private static byte globalSelBg = colorIndexCounter++;
	private static byte globalSelFg = colorIndexCounter++;
	private static byte globalBorder = colorIndexCounter++;
	private static byte globalSelBorder = colorIndexCounter++;
	public static final byte globalHighlight = colorIndexCounter++;
	
	// List Item								
	public static final byte listitemBgStatus = colorIndexCounter++;			
	public static final byte listitemBgStatusSel = colorIndexCounter++;
	public static final byte listitemFgStatus = colorIndexCounter++;			
	public static final byte listitemFgStatusSel = colorIndexCounter++;
	
	// Media Player
	public static final byte playerBg = colorIndexCounter++;
	public static final byte playerBarBg = colorIndexCounter++;
	private static byte playerSmallScreenBg = colorIndexCounter++;
	private static byte playerBigGrad1 = colorIndexCounter++;
	private static byte playerBigGrad2 = colorIndexCounter++;
	public static final byte playerFg = colorIndexCounter++;
	public static final byte playerBufferFg = colorIndexCounter++;
	public static final byte playerFgDull = colorIndexCounter++;
	public static final byte playerBufferBg = colorIndexCounter++;
	public static final byte playerBufferGrad1 = colorIndexCounter++;
	private static byte playerBufferGrad2 = colorIndexCounter++;
	public static final byte playerProgressGrad1 = colorIndexCounter++;
	private static byte playerProgressGrad2 = colorIndexCounter++;
	private static byte playerMenuBarGrad1 = colorIndexCounter++;
	private static byte playerMenuBarGrad2 = colorIndexCounter++;
	private static byte playerSelColor = colorIndexCounter++;
	
	// Button
	public static final byte buttonGrad1 = colorIndexCounter++;
	public static final byte buttonGrad2 = colorIndexCounter++;
	public static final byte buttonFg = colorIndexCounter++;
	public static final byte buttonBorder = colorIndexCounter++;
	public static final byte buttonClickedGrad1 = colorIndexCounter++;
	public static final byte buttonClickedGrad2 = colorIndexCounter++;
	private static byte buttonClickedFg = colorIndexCounter++;
	public static final byte buttonClickedBorder = colorIndexCounter++;
	public static final byte buttonSelGrad1 = colorIndexCounter++;
	public static final byte buttonSelGrad2 = colorIndexCounter++;
	public static final byte buttonSelFg = colorIndexCounter++;
	public static final byte buttonSelBorder = colorIndexCounter++;
	
	// Textbox
	public static final byte textboxBg = colorIndexCounter++;
	public static final byte textboxFg = colorIndexCounter++;
	public static final byte textboxBorder1 = colorIndexCounter++;
	public static final byte textboxBorder2 = colorIndexCounter++;
	public static final byte textboxSelFg = colorIndexCounter++;
	public static final byte textboxSelBorder1 = colorIndexCounter++;
	public static final byte textboxSelBorder2 = colorIndexCounter++;
	
	// SubCHannel item
	public static final byte subchannelBg = colorIndexCounter++;
	public static final byte subchannelFg = colorIndexCounter++;
	public static final byte subchannelSelBg = colorIndexCounter++;
	public static final byte subchannelSelFg = colorIndexCounter++;
	public static final byte subchannelBorder = colorIndexCounter++;
	public static final byte subchannelSelBorder = colorIndexCounter++;
	
	// Checkbox
	public static final byte checkboxBorder = colorIndexCounter++;
	public static final byte checkboxFillChecked = colorIndexCounter++;
	private static byte checkboxFillSel = colorIndexCounter++;
	public static final byte checkboxSelBorder = colorIndexCounter++;
	
	// Status Label
	private static byte statusBg = colorIndexCounter++;
	private static byte statusFg = colorIndexCounter++;
	private static byte statusSelBg = colorIndexCounter++;
	private static byte statusSelFg = colorIndexCounter++;
	private static byte statusBorder = colorIndexCounter++;
	private static byte statusSelBorder = colorIndexCounter++;
	private static byte statusBarBg = colorIndexCounter++;
	private static byte statusBarCol1 = colorIndexCounter++;
	private static byte statusBarCol2 = colorIndexCounter++;
	private static byte statusFgDull = colorIndexCounter++;
	
	// Splash Screen
	public static final byte splashBg = colorIndexCounter++;
	public static final byte splashFg = colorIndexCounter++;
	public static final byte splashSpinnerStart = colorIndexCounter++;
	public static final byte splashSpinnerEnd = colorIndexCounter++;
	
	public static final byte separator = colorIndexCounter++;
	
	private static byte menubarSelBg = colorIndexCounter++;
	private static byte menubarFg = colorIndexCounter++;
	private static byte menubarSelFg = colorIndexCounter++;
	private static byte menubarBorder = colorIndexCounter++;
	private static byte menubarGrad1 = colorIndexCounter++;
	private static byte menubarGrad2 = colorIndexCounter++;
	
	private static byte titlebarBg = colorIndexCounter++;
	private static byte titlebarFg = colorIndexCounter++;
	public static final byte subtitleFg = colorIndexCounter++;
	private static byte titlebarBorder = colorIndexCounter++;
	private static byte titlebarFgStatus = colorIndexCounter++;
	
	public static final byte menuBg = colorIndexCounter++;
	public static final byte menuFg = colorIndexCounter++;
	public static final byte menuSelBg = colorIndexCounter++;
	public static final byte menuSelFg = colorIndexCounter++;
	public static final byte menuFgTitle = colorIndexCounter++;
	public static final byte menuBorder = colorIndexCounter++;
	
	public static final byte aditemBg = colorIndexCounter++;
	public static final byte aditemFg = colorIndexCounter++;
	public static final byte aditemBorder = colorIndexCounter++;
	public static final byte aditemSelBg = colorIndexCounter++;
	public static final byte aditemSelBg2 = colorIndexCounter++;
	public static final byte aditemSelFg = colorIndexCounter++;
	public static final byte aditemSelBorder = colorIndexCounter++;
	
	public static final byte listitemBg = colorIndexCounter++;
	public static final byte listitemFg = colorIndexCounter++;
	public static final byte listitemBorder = colorIndexCounter++;
	public static final byte listitemSelBg = colorIndexCounter++;
	public static final byte listitemSelBg2 = colorIndexCounter++;
	public static final byte listitemSelFg = colorIndexCounter++;
	public static final byte listitemSelBorder = colorIndexCounter++;
	
	public static final byte scrollbarBg = colorIndexCounter++;
	public static final byte scrollbarTrack = colorIndexCounter++;
	public static final byte arrowColor = colorIndexCounter++;
	
	private static byte smartSaving = colorIndexCounter++;
	private static byte smartSaved = colorIndexCounter++;

	// BW Class
	private static byte ratingBg = colorIndexCounter++;
	private static byte ratingBad = colorIndexCounter++;
	private static byte ratingGood = colorIndexCounter++;
	private static byte ratingExcellent = colorIndexCounter++;
	private static byte ratingBorder = colorIndexCounter++;

	// Progress Bar
	public static final byte progressComplete = colorIndexCounter++;
	public static final byte progressHighlight = colorIndexCounter++;
	public static final byte progressIncomplete = colorIndexCounter++;
	public static final byte progressBorder = colorIndexCounter++;
	public static final byte progressSpinnerStart = colorIndexCounter++;
	public static final byte progressSpinnerEnd = colorIndexCounter++;
	
	/**
	 * Sized from the counter after all static slots above have been assigned, because instance
	 * initializers run only once the class is initialized. A zero entry means the theme never set
	 * that slot.
	 */
	private int[] colors = new int[colorIndexCounter];
	
	/**
	 * Stores a parsed color at a slot index. A parsed 0 (black) is replaced by ZERO_SUBSTITUTE so
	 * it stays distinguishable from an unset slot. A parse failure arrives as -1 and is stored as
	 * it is.
	 */
	private void setColor(int index, int color) {
		if (color == 0) color = this.ZERO_SUBSTITUTE;
		this.colors[index] = color;
	}
	
	/**
	 * Returns the color at index: -1 when the slot was never set, and 0 for a slot that held an
	 * explicit black. A slot whose value failed to parse also comes back as -1, because
	 * parseHexColor stored -1 there, so callers see one value for both missing and bad colors. An
	 * index outside the table throws ArrayIndexOutOfBoundsException.
	 */
	public final int getColor(int index) {
		if (this.colors[index] == 0) return -1;
		if (this.colors[index] == this.ZERO_SUBSTITUTE) return 0;
		return this.colors[index]; 
	}
    
	/**
     * Default constructor, loads the theme from jig.xml in the theme folder.
     */
    public ThemeConfig() {
    	// Any exception from loading, including a missing resource, is swallowed. The object may
    	// then hold only the fonts and colors read before the failure; unread colors report -1 and
    	// unread fonts are null.
    	try {
    		this.loadTheme();
    	}
    	catch (Exception e) {
    	}
    }
    
    private static ThemeConfig instance;
    /**
     * Created lazily on the first call, which is when the theme resource is read. Later calls
     * return the same object.
     */
    public static ThemeConfig getInstance() {
    	if (instance == null) instance = new ThemeConfig();
    	return instance;
    }
    
    /**
     * Each font getter returns the touch or plain variant according to touchMode. The result is
     * null if the theme did not define that font.
     */
    public final Font getDefaultFont() {
    	if (this.touchMode) return this.defaultFontTouch;
    	else return this.defaultFont;
    }
    
    public final Font getSubtitleFont() {
    	if (this.touchMode) return this.subtitleFontTouch;
    	else return this.subtitleFont;
    }
    
    public final Font getMenuFont() {
    	if (this.touchMode) return this.menuFontTouch;
    	else return this.menuFont;
    }
    
    public final Font getTitleFont() {
    	if (this.touchMode) return this.titleFontTouch;
    	else return this.titleFont;
    }
    
    /**
     * Returns the background image resource path with a leading slash, or null when no value was
     * given or it is empty. The slash is added to the stored field itself, so "img/bg.png" becomes
     * "/img/bg.png" on the first call and later calls return it unchanged.
     */
    public final String getBgImagePath() {
    	if (this.bgImageName != null && this.bgImageName.length() > 0) {
    		if (!this.bgImageName.startsWith("/")) {
    			this.bgImageName = "/"+this.bgImageName;
    		}
    		return this.bgImageName;
    	}
    	return null;
    }
    
    public final boolean isTiled() {
    	return this.tileSplash;
    }
    
    /**
     * Parses hex digits without a prefix into an int, four bits per digit. For "ff8000" the loop
     * builds 0xf, 0xff, 0xff8 and so on, ending at 0xff8000 (16744448). Null, empty, longer than
     * 16 characters, or containing any non-hex character gives -1. With 9 to 16 digits the left
     * shifts push the first digits out of the 32-bit int, leaving only the last eight.
     */
    private static int parseHexColor(String hex_rgb) {
        if (hex_rgb == null || hex_rgb.length() <= 0) return -1;
        
        int result = 0;
        
        try {
            int length = hex_rgb.length();
            if (length > 16) {
                throw new NumberFormatException();
            }
            for (int i = 0; i < length; i++) {
                result <<= 4;
                int digit = Character.digit(hex_rgb.charAt(i), 16);
                if (digit < 0) {
                    throw new NumberFormatException();
                }
                result |= digit;
            }
        }
        catch (Exception e) {
        	return -1;
        }
        return result;
    }
    
    /**
     * Reads decimal face, style and size attributes and builds a font with Font.getFont. A missing
     * attribute or a non-numeric value throws out of this method into the per-tag catch in
     * loadTheme, leaving the target field as it was. Ids 0, 1, 3 and 4 fill the plain fonts and 5,
     * 6, 8 and 9 the touch fonts; other ids store nothing.
     */
    private final void loadFont(int id, XmlTag tag) {
    	// get the face, size and style
    	int face = Integer.parseInt( tag.getAttribute("face").getValue() );
    	int style = Integer.parseInt( tag.getAttribute("style").getValue() );
    	int size = Integer.parseInt( tag.getAttribute("size").getValue() );
    	// map the id to the correct font
    	switch (id) {
    		case 0:	this.defaultFont = Font.getFont(face, style, size); break;
    		case 1:	this.menuFont = Font.getFont(face, style, size); break;
    		case 2:	Font.getFont(face, style, size); break;
    		case 3:	this.titleFont = Font.getFont(face, style, size); break;
    		case 4: this.subtitleFont = Font.getFont(face, style, size); break;
    		case 5: this.defaultFontTouch = Font.getFont(face, style, size); break;
    		case 6:	this.menuFontTouch = Font.getFont(face, style, size); break;
    		case 7:	Font.getFont(face, style, size); break;
    		case 8:	this.titleFontTouch = Font.getFont(face, style, size); break;
    		case 9: this.subtitleFontTouch = Font.getFont(face, style, size); break;
    	}
    }
	/**
	 * Reads "/<screen size name>/jig.xml" from the classpath and dispatches each start tag by name
	 * to the font or color setters. Tags with other names, end tags and text tokens are passed
	 * over.
	 */
	private void loadTheme() throws IOException, ClassNotFoundException {
		// If the resource does not exist, in is null and the InputStreamReader constructor throws,
		// which the constructor's catch absorbs.
		InputStream in = Class.forName(this.getClass().getName()).getResourceAsStream("/"+UIManager.getScreenSizeName()+"/jig.xml");
		InputStreamReader reader = new InputStreamReader(in);
		XmlParser xmlHandler = new XmlParser(reader);
		XmlTag tag;
		
		String tagName = null;
		
		/* Advance to the first starting tag */
		while ( (tag = xmlHandler.nextTag()).getType() != XmlTag.START_TAG ) {}
		
		// Keeps reading until the parser returns the end-of-document tag.
		while (tag.getType() != XmlTag.END_DOCUMENT) {
			// Each iteration is guarded separately. An exception from one tag, such as a missing
			// required attribute, skips only the remaining attributes of that tag; colors already
			// set from it stay set and parsing continues with the next token. The first start tag
			// found by the loop above is not dispatched, because nextTag is called again before
			// any name is checked.
			try {
				tag = xmlHandler.nextTag();
				tagName = tag.getName();
				if (tag.getType() == XmlTag.START_TAG) {
					/* we have a starting tag */
					if (tagName.equals("defaultfont")) {
						// The numeric ids here must match the switch in loadFont, which decides
						// which field each tag fills.
						this.loadFont(0, tag);
					} else if (tagName.equals("menufont")) {
						this.loadFont(1, tag);
					} else if (tagName.equals("menutitlefont")) {
						this.loadFont(2, tag);
					} else if (tagName.equals("titlefont")) {
						this.loadFont(3, tag);
					} else if (tagName.equals("subtitlefont")) {
						this.loadFont(4, tag);
					} else if (tagName.equals("defaultfonttouch")) {
						this.loadFont(5, tag);
					} else if (tagName.equals("menufonttouch")) {
						this.loadFont(6, tag);
					} else if (tagName.equals("menutitlefonttouch")) {
						this.loadFont(7, tag);
					} else if (tagName.equals("titlefonttouch")) {
						this.loadFont(8, tag);
					} else if (tagName.equals("subtitlefonttouch")) {
						this.loadFont(9, tag);
					} else if (tagName.equals("global")) {					
						// Each attribute is parsed and stored in turn. A value that is not hex
						// stores -1, which getColor reports the same as an unset slot.
						this.setColor(globalBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(globalFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(globalSelBg, parseHexColor( tag.getAttribute("bg_sel").getValue() ));
						this.setColor(globalSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(globalBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(globalSelBorder, parseHexColor( tag.getAttribute("border_sel").getValue() ));
						this.setColor(globalHighlight, parseHexColor( tag.getAttribute("highlight").getValue() ));
					} else if (tagName.equals("splash")) {
						this.setColor(splashBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(splashFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(splashSpinnerStart, parseHexColor( tag.getAttribute("spinner_start").getValue() ));
						this.setColor(splashSpinnerEnd, parseHexColor( tag.getAttribute("spinner_end").getValue() ));
						// Stored as given. It is normalized only when getBgImagePath is called.
						this.bgImageName = tag.getAttribute("bg_img").getValue();
						String tile = tag.getAttribute("tile_splash").getValue();
						if (tile != null && tile.equalsIgnoreCase("false")) this.tileSplash = false;
					} else if (tagName.equals("separator")) {
						// The separator color comes from the text token that follows the start
						// tag, not from an attribute, so the theme writes it as element content.
						this.setColor(separator, parseHexColor( xmlHandler.nextTag().getText() ));
					} else if (tagName.equals("menubar")) {
						this.setColor(menubarFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(menubarSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(menubarSelBg, parseHexColor( tag.getAttribute("bg_sel").getValue() ));						
						this.setColor(menubarGrad1, parseHexColor( tag.getAttribute("grad1").getValue() ));
						this.setColor(menubarGrad2, parseHexColor( tag.getAttribute("grad2").getValue() ));
						this.setColor(menubarBorder, parseHexColor( tag.getAttribute("border").getValue() ));						
					} else if( tagName.equals("titlebar") ) {
						this.setColor(titlebarBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(titlebarFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(titlebarBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(titlebarFgStatus, parseHexColor( tag.getAttribute("fg_status").getValue() ));
					} else if (tagName.equals("subtitle")) {
						this.setColor(subtitleFg, parseHexColor( tag.getAttribute("fg").getValue() ));
					} else if( tagName.equals("menu") ) {
						this.setColor(menuBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(menuFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(menuSelBg, parseHexColor( tag.getAttribute("bg_sel").getValue() ));
						this.setColor(menuSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(menuFgTitle, parseHexColor( tag.getAttribute("fg_title").getValue() ));
						this.setColor(menuBorder, parseHexColor( tag.getAttribute("border").getValue() ));	
					} else if( tagName.equals("aditem") ) {
						this.setColor(aditemBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(aditemFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(aditemBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(aditemSelBg, parseHexColor( tag.getAttribute("bg_sel").getValue() ));
						// bg_sel2 is optional. The inner catch lets fg_sel and border_sel below
						// still load when reading it fails.
						try {
							this.setColor(aditemSelBg2, parseHexColor( tag.getAttribute("bg_sel2").getValue() ));
						} catch (Exception e) {
							
						}
						this.setColor(aditemSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(aditemSelBorder, parseHexColor( tag.getAttribute("border_sel").getValue() ));	
					} else if( tagName.equals("listitem") ) {
						this.setColor(listitemBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(listitemFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(listitemBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(listitemSelBg, parseHexColor( tag.getAttribute("bg_sel").getValue() ));
						try {
							this.setColor(listitemSelBg2, parseHexColor( tag.getAttribute("bg_sel2").getValue() ));
						} catch (Exception e) {
							
						}
						// The four status colors are optional as a group. A failure partway keeps
						// those already set and still lets the selection colors after this block
						// load.
						try {
							this.setColor(ThemeConfig.listitemBgStatus, parseHexColor( tag.getAttribute("bg_status").getValue() ));
							this.setColor(ThemeConfig.listitemBgStatusSel, parseHexColor( tag.getAttribute("bg_status_sel").getValue() ));
							this.setColor(ThemeConfig.listitemFgStatus, parseHexColor( tag.getAttribute("fg_status").getValue() ));
							this.setColor(ThemeConfig.listitemFgStatusSel, parseHexColor( tag.getAttribute("fg_status_sel").getValue() ));
						} catch (Exception e) {
							
						}
						this.setColor(listitemSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(listitemSelBorder, parseHexColor( tag.getAttribute("border_sel").getValue() ));	
					} else if( tagName.equals("scrollbar") ) {
						this.setColor(scrollbarBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(scrollbarTrack, parseHexColor( tag.getAttribute("track_bar").getValue() ));
					} else if (tagName.equals("arrowcolor")) {
						// Like separator, read from the text token after the start tag.
						this.setColor(arrowColor, parseHexColor( xmlHandler.nextTag().getText() ));
					} else if( tagName.equals("smartstatus") ) {						
						this.setColor(smartSaving, parseHexColor( tag.getAttribute("saving").getValue() ));
						this.setColor(smartSaved, parseHexColor( tag.getAttribute("saved").getValue() ));											
					} else if( tagName.equals("bw") ) {						
						this.setColor(ratingBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(ratingBad, parseHexColor( tag.getAttribute("bad").getValue() ));
						this.setColor(ratingGood, parseHexColor( tag.getAttribute("good").getValue() ));
						this.setColor(ratingExcellent, parseHexColor( tag.getAttribute("excellent").getValue() ));
						this.setColor(ratingBorder, parseHexColor( tag.getAttribute("border").getValue() ));						
					} else if( tagName.equals("progressbar") ) {
						this.setColor(progressComplete, parseHexColor( tag.getAttribute("complete").getValue() ));
						this.setColor(progressHighlight, parseHexColor( tag.getAttribute("highlight").getValue() ));
						this.setColor(progressIncomplete, parseHexColor( tag.getAttribute("incomplete").getValue() ));
						this.setColor(progressBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(progressSpinnerStart, parseHexColor( tag.getAttribute("spinner_start").getValue() ));
						this.setColor(progressSpinnerEnd, parseHexColor( tag.getAttribute("spinner_end").getValue() ));
					} else if(tagName.equals("statuslabel")) {
						this.setColor(statusBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(statusFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(statusBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(statusSelBg, parseHexColor( tag.getAttribute("bg_sel").getValue() ));
						this.setColor(statusSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(statusSelBorder, parseHexColor( tag.getAttribute("border_sel").getValue() ));
						this.setColor(statusBarBg,parseHexColor( tag.getAttribute("bar_bg").getValue() ));
						this.setColor(statusBarCol1 ,parseHexColor( tag.getAttribute("bar_col1").getValue() ));
						this.setColor(statusBarCol2, parseHexColor( tag.getAttribute("bar_col2").getValue() ));
						this.setColor(statusFgDull, parseHexColor( tag.getAttribute("fg_dull").getValue() ));
					} else if(tagName.equals("subchannelitem")) {
						this.setColor(subchannelBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(subchannelFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(subchannelBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(subchannelSelBg, parseHexColor( tag.getAttribute("bg_sel").getValue() ));
						this.setColor(subchannelSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(subchannelSelBorder, parseHexColor( tag.getAttribute("border_sel").getValue() ));						
					} else if (tagName.equals("checkbox")) {
						this.setColor(checkboxBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(checkboxFillChecked, parseHexColor( tag.getAttribute("fill_chked").getValue() ));
						this.setColor(checkboxSelBorder, parseHexColor( tag.getAttribute("border_sel").getValue() ));
						this.setColor(checkboxFillSel, parseHexColor( tag.getAttribute("fill_sel").getValue() ));
					} else if (tagName.equals("button")) {
						this.setColor(buttonGrad1, parseHexColor( tag.getAttribute("bg_grad1").getValue() ));
						this.setColor(buttonGrad2, parseHexColor( tag.getAttribute("bg_grad2").getValue() ));
						this.setColor(buttonFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(buttonBorder, parseHexColor( tag.getAttribute("border").getValue() ));
						this.setColor(buttonSelGrad1, parseHexColor( tag.getAttribute("bg_sel_grad1").getValue() ));
						this.setColor(buttonSelGrad2, parseHexColor( tag.getAttribute("bg_sel_grad2").getValue() ));
						this.setColor(buttonSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(buttonSelBorder, parseHexColor( tag.getAttribute("border_sel").getValue() ));
						this.setColor(buttonClickedGrad1, parseHexColor( tag.getAttribute("bg_clicked_grad1").getValue() ));
						this.setColor(buttonClickedGrad2, parseHexColor( tag.getAttribute("bg_clicked_grad2").getValue() ));
						this.setColor(buttonClickedFg, parseHexColor( tag.getAttribute("fg_clicked").getValue() ));
						this.setColor(buttonClickedBorder, parseHexColor( tag.getAttribute("border_clicked").getValue() ));
					} else if (tagName.equals("textbox")) {
						this.setColor(textboxBg,  parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(textboxFg,  parseHexColor( tag.getAttribute("fg").getValue() ));
						this.setColor(textboxBorder1, parseHexColor( tag.getAttribute("border1").getValue() ));
						this.setColor(textboxBorder2, parseHexColor( tag.getAttribute("border2").getValue() ));
						this.setColor(textboxSelFg, parseHexColor( tag.getAttribute("fg_sel").getValue() ));
						this.setColor(textboxSelBorder1, parseHexColor( tag.getAttribute("border_sel1").getValue() ));
						this.setColor(textboxSelBorder2, parseHexColor( tag.getAttribute("border_sel2").getValue() ));
					} else if (tagName.equals("player")) {
						this.setColor(playerBg, parseHexColor( tag.getAttribute("bg").getValue() ));
						this.setColor(playerBarBg, parseHexColor( tag.getAttribute("bar_bg").getValue() ));
						this.setColor(playerSmallScreenBg, parseHexColor( tag.getAttribute("control_small_screen_bg").getValue() ));
						this.setColor(playerBigGrad1, parseHexColor( tag.getAttribute("control_big_screen_grad1").getValue() ));
						this.setColor(playerBigGrad2, parseHexColor( tag.getAttribute("control_big_screen_grad2").getValue() ));
						this.setColor(playerFg, parseHexColor( tag.getAttribute("fg").getValue() ));
						// buffer_fg and buffer_bg are optional, each in its own try, so the
						// remaining player colors still load without them.
						try {
							this.setColor(playerBufferFg, parseHexColor( tag.getAttribute("buffer_fg").getValue() ));
						} catch (Exception e) {
							
						}
						this.setColor(playerFgDull, parseHexColor( tag.getAttribute("fg_dull").getValue() ));
						try {
							this.setColor(playerBufferBg, parseHexColor( tag.getAttribute("buffer_bg").getValue() ));
						} catch (Exception e) {
							
						}
						this.setColor(playerBufferGrad1, parseHexColor( tag.getAttribute("buffer_progress_grad1").getValue() ));
						this.setColor(playerBufferGrad2, parseHexColor( tag.getAttribute("buffer_progress_grad2").getValue() ));
						this.setColor(playerProgressGrad1, parseHexColor( tag.getAttribute("player_progress_grad1").getValue() ));
						this.setColor(playerProgressGrad2, parseHexColor( tag.getAttribute("player_progress_grad2").getValue() ));
						this.setColor(playerMenuBarGrad1, parseHexColor( tag.getAttribute("menu_bar_grad1").getValue() ));
						this.setColor(playerMenuBarGrad2, parseHexColor( tag.getAttribute("menu_bar_grad2").getValue() ));
						this.setColor(playerSelColor, parseHexColor( tag.getAttribute("sel_color").getValue() ));
					}
				}
			}
			catch (Exception e) {
			}
		} /* end while */
		// Reached once the loop has seen END_DOCUMENT.
		reader.close();
	}
	
	/**
	 * -1 marks the header height as not yet computed.
	 */
	private int headerHeight = -1;
	
	/**
	 * Computed on the first call as the title font height, plus 5 pixels of padding above and
	 * below, plus a 1-pixel border row, and then cached. touchMode never changes, so the cached
	 * value stays valid. A 16-pixel title font gives 27.
	 */
	public final int getHeaderHeight() {
		if( this.headerHeight < 0 ) {
			this.headerHeight = getTitleFont().getHeight() + 2*5 + 1;
		}
		return this.headerHeight;
	}
	
	/**
	 * The gauge image is cached per instance. The flags and the last color below are static and
	 * shared by every instance.
	 */
	private Image cachedImage = null;
	/**
	 * -1 until setSizeClass runs. The values 0, 1 and 2 select the gauge drawn by
	 * buildBackgroundImage.
	 */
	private static int sizeClass = -1;
	private static boolean sizeChanged = false;
	private static boolean colorChanged = false;
	private static int lastColor = -1;
	
	/**
	 * Returns a gauge image of height h (default font height + 2) and width 2h. It is rebuilt only
	 * when the color differs from the previous call, the size class changed, or nothing is cached
	 * yet. The image is filled with color and then a half ellipse is drawn according to sizeClass;
	 * while sizeClass is still -1, only the fill is drawn.
	 */
	public final Image buildBackgroundImage(int color) {
		// Comparing against the static lastColor also records the new color, so alternating
		// between two colors rebuilds the image on every call.
		if (ThemeConfig.lastColor != color) {
			ThemeConfig.colorChanged = true;
			ThemeConfig.lastColor = color;
		}
		else ThemeConfig.colorChanged = false;
		
		if (!ThemeConfig.sizeChanged && this.cachedImage != null && !ThemeConfig.colorChanged) {
			return this.cachedImage;
		}
		
		int cls = ThemeConfig.sizeClass;
		
		// height of image
		int h = this.defaultFont.getHeight()+2;
		int wd = h<<1;
		this.cachedImage = Image.createImage(wd, h);
		Graphics gc = this.cachedImage.getGraphics();
				
		gc.clipRect(0, 0, wd, h);
		gc.setColor(color);
		gc.fillRect(0, 0, wd, h);
		
		int aw = wd-1;
		
		if(cls == 0) {
			gc.setColor(this.getColor(ratingBg));
			// The arc box starts at y 4 and is 3h/2 tall. For h = 16 its center lies at y 16, the
			// image's bottom edge, so only the upper half shows. Angles count counterclockwise
			// from three o'clock, so 0 to 180 covers the whole upper half.
			gc.fillArc(0,4,aw,h*3/2,0,180);
			gc.setColor(this.getColor(ratingBad));
			// The span from 120 to 180 degrees fills the leftmost third of the half disc with
			// ratingBad.
			gc.fillArc(0,4,aw,h*3/2,120,60);
			gc.setColor(this.getColor(ratingBorder));
			gc.drawArc(0,4,aw,h*3/2,0,180);
			gc.drawLine(0,h-1,aw,h-1);
		} else if(cls == 1) {
			gc.setColor(this.getColor(ratingBg));
			gc.fillArc(0,4,aw,h*3/2,0,180);
			gc.setColor(this.getColor(ratingGood));
			// The span from 90 to 180 degrees fills the left half of the half disc with
			// ratingGood.
			gc.fillArc(0,4,aw,h*3/2,90,90);
			gc.setColor(this.getColor(ratingBorder));
			gc.drawArc(0,4,aw,h*3/2,0,180);
			gc.drawLine(0,h-1,aw,h-1);
		} else if(cls == 2) {
			// Class 2 fills the whole half disc with ratingExcellent.
			gc.setColor(this.getColor(ratingExcellent));
			gc.fillArc(0,4,aw,h*3/2,0,180);
			gc.setColor(this.getColor(ratingBorder));
			gc.drawArc(0,4,aw,h*3/2,0,180);
			gc.drawLine(0,h-1,aw,h-1);
		}
		
		// Cleared only after a rebuild, so a size change recorded by setSizeClass forces one
		// rebuild.
		ThemeConfig.sizeChanged = false;
		
		return this.cachedImage;
		
	}
	
	/**
	 * Draws the title bar for a given screen.
	 * @param g A graphics context.
	 * @param title The title of the screen.
	 * @param width The width of the screen.
	 * @param height The height of the screen.
	 */
	public final void drawTitleBar(Graphics g, String title, int width, int height) {
		// Clears the whole given area with the global background before drawing the header band
		// over its top getHeaderHeight rows.
		g.setColor( this.getColor(globalBg) );
		g.fillRect(0, 0, width, height);
		
		this.getDefaultFont().stringWidth("[.G.]");
		
		g.setColor( this.getColor(titlebarBg) );
		g.fillRect(0, 0, width, this.getHeaderHeight());
		
		g.setFont( this.getTitleFont() );
		g.setColor( this.getColor(titlebarFg) );
		
		// The width limit leaves 4 pixels plus 0.84 of two title font heights free. For width 240
		// and a 16-pixel font that is 240 - 4 - 26 = 210 pixels, the limit TextUtils.truncate
		// receives.
		String text = TextUtils.truncate(title, this.getTitleFont(),
				width - 4 - (int)(2*this.getTitleFont().getHeight()*0.84));
		
		int fontHeight = this.getTitleFont().getHeight();
		// Centers the text vertically in the header. With a 27-pixel header and a 16-pixel font,
		// the top is 13 - 8 = 5, and the text is centered horizontally at width/2.
		int y = this.getHeaderHeight()/2 - fontHeight/2;
		
		g.drawString(text, width/2, y, Graphics.HCENTER | Graphics.TOP);
		
		g.setColor( this.getColor(titlebarBorder) );
		// The border uses the header's last row, which is the extra pixel counted in
		// getHeaderHeight.
		g.drawLine(0, this.getHeaderHeight() - 1, width, this.getHeaderHeight() - 1);
	}
	
	/**
	 * Menu font height plus 4 pixels of padding.
	 */
	public final int getMenuItemHeight() {
		return this.getMenuFont().getHeight() + 4;
	}
	
	/**
	 * Draws the left and right menu bars.
	 * @param g A graphics context to draw in.
	 * @param leftTitle The title of the left menu.
	 * @param leftSelected If the left menu is currently selected.
	 * @param rightTitle The title of the right menu.
	 * @param rightSelected If the right menu is currently selected.
	 * @param width The width of the display.
	 * @param height The height of the display.
	 */
	public final void drawMenuBar(Graphics g, String leftTitle, 
			boolean leftSelected, String rightTitle, boolean rightSelected, int width, int height) {
		
		// A delta of 0.6 puts the pure grad2 band 60% of the way down the bar, with grad1 mixed in
		// more strongly toward both edges; see drawVerticalGradient.
		ThemeConfig.drawVerticalGradient(g, 0, 0, width, height, true, this.getColor(menubarGrad1), this.getColor(menubarGrad2), 0.6d);

		g.setColor( this.getColor(menubarBorder) );
		g.drawLine(0,0,width,0);

		int menuBarFg = this.getColor( menubarFg );
		int menuBarSelBg = this.getColor( menubarSelBg );
		Font font = this.getMenuFont();
		g.setFont( font );
		//define an offset
		int offset = font.charWidth('W')>>2;
		
		int top = 2;
		// A selected title gets a filled highlight box two pixels wider than its text, inset by
		// top from the bar's upper and lower edges.
		if ( leftSelected ) {
			int dx = font.stringWidth(leftTitle) + 1;
			g.setColor( menuBarSelBg );
			g.fillRect( offset, top, dx + 1, height - 2 * top );
			g.setColor( this.getColor(menubarSelFg) );
			// With top at 2, 3/2 * top evaluates to 2 in integer arithmetic. The text's top
			// therefore sits at height - 2 - font height, near the bar's lower edge.
			g.drawString(leftTitle, offset, ( height - 3/2 * top ) - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor( menuBarFg );
			g.drawString(leftTitle, offset, ( height - 3/2 * top ) - font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		
		if ( rightSelected ) {
			int dx = font.stringWidth(rightTitle) + 1;
			g.setColor( menuBarSelBg );
			// The right box starts dx + offset from the right edge. The text is anchored by its
			// right side at width - offset.
			g.fillRect( width - dx - offset, top, dx + 1, height - 2 * top);
			g.setColor( this.getColor(menubarSelFg) );
			g.drawString(rightTitle, width - offset, ( height - 3/2 * top) - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
		} else {
			g.setColor( menuBarFg );
			g.drawString(rightTitle, width - offset, ( height - 3/2 * top) - font.getHeight(), Graphics.TOP | Graphics.RIGHT);
		}
		
	}
	
	/**
	 * Fills only the current clip rectangle, so callers that set a clip repaint just that area.
	 */
	public final void fillBackground(Graphics g) {
		g.setColor( this.getColor(globalBg) );
		g.fillRect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
	}
	
	/**
	 * Draws the scrollbar on the right side of the given area.
	 * @param g A graphics context to draw in.
	 * @param x0 The start x coordinate.
	 * @param y0 The start y coordinate.
	 * @param visibleWidth The width of the area.
	 * @param height The height of the area to draw the scrollbar.
	 * @param scrollYOffset The y offset of the current scroll.
	 * @param contentsHeight The total height of items in the list
	 */
	public final void drawScrollbar(Graphics g, int x0, int y0, int visibleWidth, int height, int scrollYOffset, int contentsHeight) {
		
		int scrollWidth = getScrollbarWidth();
		
		//get start of x position
		int x = x0 + visibleWidth - scrollWidth;
		
		// The track takes the rightmost scrollWidth pixels of the area and is drawn one pixel
		// narrower and one pixel shorter.
		g.setColor( this.getColor(scrollbarBg) );
		g.fillRect( x, y0, scrollWidth-1, height-1 );
		
		// The distance that can be scrolled, in pixels. A scrollYOffset of 0 puts the thumb at the
		// top, and an offset equal to scrollRange puts it at the bottom.
		int scrollRange = contentsHeight - height;
		// bar length proportional to the visible part, but at least twice the bar width
		int barHeight = (int) Action.round(height * ((double) height / contentsHeight));
		// For example, height 200 and contentsHeight 800 give a 50-pixel thumb; with a 4-pixel
		// scrollbar the minimum is 8.
		barHeight = Math.max(barHeight, scrollWidth * 2);
		int halfBar = barHeight / 2;
		// The halfBar terms cancel, so the thumb top is y0 plus the scrolled fraction of (height -
		// 2 * halfBar). In the example, offset 300 of range 600 gives y0 + 75, and offset 600
		// gives y0 + 150, so the 50-pixel thumb ends at the area's bottom.
		int barY = y0 + halfBar + (int) Action.round((double) scrollYOffset / scrollRange * (height - halfBar * 2)) - halfBar;
		
		g.setColor( this.getColor(scrollbarTrack) );
		// The thumb is drawn one pixel narrower and two pixels shorter than barHeight.
		g.fillRect(x,  barY, scrollWidth-1,  barHeight-2 );
	}
	
	/**
	 * One sixty-fourth of the screen width, never below 4. A width of 240 gives 3, which is raised
	 * to 4; a width of 320 gives 5.
	 */
	public static int getScrollbarWidth() {
		int width = UIManager.getScreenWidth() >> 6;
		if(width < 4) width = 4;
		return width;
	}
	
	/**
	 * Draws a vertical gradient.
	 * @param g The Graphics canvas to draw in.
	 * @param x The x start position to draw.
	 * @param y The y start position to draw.
	 * @param width The width of the region to draw.
	 * @param height The height of the region to draw.
	 * @param vertical Not used.
	 * @param startColor The top color of the gradient.
	 * @param endColor The bottom color of the gradient.
	 * @param delta The percentage to set the gradient. Value from 0 to 1.
	 */
	public static void drawVerticalGradient(Graphics g, int x, int y, int width, int height, boolean vertical, int startColor, int endColor, double delta) {
		//split rgb for start color
		int sr, sg, sb;
		// Only the low 24 bits are used, one byte per channel; any higher byte is discarded.
		sr = (startColor >> 16) & 0xff;
		sg = (startColor >> 8) & 0xff;
		sb = (startColor) & 0xff;
		
		//split rgb for the bottom color
		int er, eg, eb;
		er = (endColor >> 16) & 0xff;
		eg = (endColor >> 8) & 0xff;
		eb = (endColor) & 0xff;
		
		// Each row weights the start color by dy = |delta - row/height| and the end color by 1 -
		// dy. The end color is therefore pure where row/height equals delta, and the start color
		// grows toward both edges. With delta 0.6 and height 10, row 0 uses 0.6 start, row 6 is
		// pure end, and row 9 uses 0.3 start. With delta in 0..1 both weights stay in 0..1 and
		// each channel stays in 0..255, which setColor(int, int, int) requires.
		for(int counter = 0; counter < height; counter++) {
			//calculate delta for vertical gradient
			double dy = Math.abs( delta - ((double)counter / height ));
			//calculate the adjust delta
			double not_y = 1 - dy;
			
			//calculate the corresponding pixel depth
			int red, green, blue;
			red = (int) (sr * dy + er * not_y);
			green = (int) (sg * dy + eg * not_y);
			blue = (int) (sb * dy + eb * not_y);
			
			//draw the new line with the specified pixel color
			g.setColor(red, green, blue);
			// Each row spans x to x + width inclusive, one pixel more than width.
			g.drawLine(x, y+counter, x+width, y+counter);
		}
	}

	/**
	 * The color changes from row to row, blending linearly from the first color
	 * at the top toward the second.
	 */
	public static void drawLinearGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor) {
		int sr, sg, sb;
		sr = (startColor >> 16) & 0xff;
		sg = (startColor >> 8) & 0xff;
		sb = (startColor) & 0xff;

		//split rgb for the bottom color
		int er, eg, eb;
		er = (endColor >> 16) & 0xff;
		eg = (endColor >> 8) & 0xff;
		eb = (endColor) & 0xff;

		// Each channel moves from its start value by (end - start) * row / height, truncated
		// toward zero. The last row gets only (height - 1)/height of the way, so the end color
		// itself is never drawn. For red from 0 to 255 over 4 rows, the rows get 0, 63, 127 and
		// 191.
		for(int counter = 0; counter < height; counter++) {

			int redDiff = (er-sr);
			float step = ((float)redDiff/height);
			float offset = step*counter;
			int red = (int)(sr+offset);

			int blueDiff = (eb-sb);
			step = ((float)blueDiff/height);
			offset = step*counter;
			int blue = (int)(sb+offset);

			int greenDiff = (eg-sg);
			step = ((float)greenDiff/height);
			offset = step*counter;
			int green = (int)(sg+offset);


			// The masks keep each channel within its own byte before the three are combined into
			// one RGB value.
			red = (red << 16) & 0x00ff0000;
			green = (green << 8) & 0x0000ff00;
			blue = (blue) & 0x000000ff;
			int current_color = red | green | blue;

			g.setColor(current_color);
			// Each row spans exactly width pixels, from x to x + width - 1.
			g.drawLine(x, (y+counter), (x + width - 1), (y+counter));
		}


	}



	/**
	 * Any failure, including no canvas yet, is ignored.
	 */
	public static final void refresh(String message) {
		try {
			// Asks the canvas held by UIManager to refresh its screen.
			UIManager.getCanvas().refreshScreen();
		}
		catch (Exception e) {
	    	
    	}
	}

	/**
	 * Buckets a width into size class 0 for 1..40, 1 for 41..64 and 2 above 64. Zero or negative
	 * widths leave the class unchanged. Only a change of class sets sizeChanged, so calling with
	 * 50 twice sets the flag once and leads to a single gauge rebuild.
	 */
	public static final void setSizeClass(int w) {
		int prevClass = ThemeConfig.sizeClass;
		if (w > 0 && w <= 40) {
			ThemeConfig.sizeClass = 0;
		} else if (w > 40 && w <= 64) {
			ThemeConfig.sizeClass = 1;
		} else if (w > 64) {
			ThemeConfig.sizeClass = 2;
		}
		if (prevClass != ThemeConfig.sizeClass) ThemeConfig.sizeChanged = true;
	}
	
	/**
	 * Loaded lazily from the classpath and shared by all callers.
	 */
	private static Image homeTitleBg;

	/**
	 * Returns the cached image, or tries to load it. A failed load leaves the field null, so the
	 * next call tries again, and callers must handle null.
	 */
	public final static Image getHomeTitleBg() {
		if (homeTitleBg != null)
			return homeTitleBg;

		try {
			homeTitleBg = Image.createImage("/home_title_bg.png");
		} catch (Exception e) {

		}

		return homeTitleBg;
	}
}
