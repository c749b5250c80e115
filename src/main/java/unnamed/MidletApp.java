/*
 * Application entry for the MIDlet. It answers option lookups from built-in defaults first and the
 * MIDlet's application properties second, and registers itself under several service names.
 * startApp creates and registers the app's services in a fixed order, because later ones look up
 * the ones before them.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class MidletApp implements ProfileInfo
{
    private ServiceRegistry services;
    private Hashtable properties;
    private MIDlet midlet;
    private String encodedKey;
    
    public MidletApp() {
        this.properties = new Hashtable();
        this.encodedKey = "000000462858ef4b44aa03e30df9706e6f631529e7fd59c4ed507563d9a2ee1d47e1a8c9666221867ca33d7f129d2dd11b5e056870d0ad39a5bba13f9ce1157f4a7cb302bb5d04f774612777";
    }
    
    /**
     * Local defaults override the MIDlet's properties. A key without a default needs startApp to
     * have set midlet first; otherwise the fallback hits a null reference.
     */
    public final String getOption(final String key) {
        String value = (String) this.properties.get(key);
        if (value == null) {
            value = this.midlet.getAppProperty(key);
        }
        return value;
    }
    
    /**
     * The defaults are in place before any service created below can query them through
     * "PropertiesIntf".
     */
    public final void startApp(final MIDlet midlet) {
        this.properties.put("Use-Cdn", "true");
        this.properties.put("Cache-Cleanup", "false");
        this.properties.put("Sbuf", "file");
        this.properties.put("Sbuf-Pref", "file");
        this.midlet = midlet;
        this.services = ServiceRegistry.getInstance();
        Display.getDisplay(midlet);
        this.services.register("DisplayIntf", this);
        this.services.register("ExitIntf", this);
        this.services.register("PropertiesIntf", this);
        this.services.register("PlatformIntf", this);
        this.services.register("LogDisplayIntf", this);
        this.services.register("NotifIntf", this);
        final PersistentHash persistentHash = new PersistentHash();
        persistentHash.setNamespace("jigseehash");
        // Registered before the controllers below, since FdloadController's configureDefaults
        // looks up "PersistHashIntf".
        this.services.register("PersistHashIntf", persistentHash);
        // The value stored under "jk" is whatever Crypto.transform returns for the encoded field.
        persistentHash.put("jk", Crypto.transform(this.encodedKey));
        final ConfigLoader configLoader = new ConfigLoader();
        configLoader.load();
        final EventHistory eventHistory = new EventHistory(50);
        eventHistory.setName("event-history");
        this.services.register("event-history", eventHistory);
        new StreamFactory().init();
        new DataStore().open();
        // The player goes first: PlayerCanvas's constructor looks it up.
        new VideoPlayer().reset();
        new PlayerCanvas().register();
        new PlayList().register();
        // Registers under "FdloadIntf"; the ResumableDownloader on the next line registers under
        // DirectControl.directKey.
        new FdloadController().initialize();
        new ResumableDownloader().initialize();
        new RequestQueue().register();
        new StreamManager().initialize();
    }
    
    public final String getPlatform() {
        return System.getProperty("microedition.platform");
    }
    
    public final String[] getContentTypes() {
        // A null protocol asks the media Manager for content types across all protocols.
        return Manager.getSupportedContentTypes(null);
    }
    
    public final String getSystemProperty(final String key) {
        return System.getProperty(key);
    }
    
    public final String getAppVersion() {
        return this.getOption("MIDlet-Version");
    }
    
    public final String toString() {
        return new StringBuffer().append(this.services.toString()).append("-").append(this.properties.toString()).toString();
    }
}
