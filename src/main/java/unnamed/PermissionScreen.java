/*
 * Decides whether file access needs asking for and shows a notice with a Play button when it does.
 * permissionsGranted checks storage, platform and MIDlet permissions. showPermissionScreen lays
 * out the notice and stores the callback that Play later invokes through onItemSelected, so it
 * must run before any selection.
 */
package unnamed;

public final class PermissionScreen 
    extends ItemListScreen 
    implements SelectionListener {

    private AppCore app = AppCore.getInstance();
    private String[] permissions = { "javax.microedition.io.Connector.file.read", 
                                     "javax.microedition.io.Connector.file.write" };
    private PermissionCallback callback;
    private TextItem infoText;
    private TextButton playButton;

    public final void showPermissionScreen(PermissionCallback callback) {
        this.callback = callback;
        setSoftKeys("More", "Exit");
        setTitle("Permission Settings");

        ThemeConfig theme = ThemeConfig.getInstance();
        infoText = new TextItem("Please change the \"read user data\" and "
                                + "\"edit user data\" data access settings for Sample Player "
                                + "to \"always allow\". \n\nSelect 'More' to read detailed "
                                + "instructions.\n");

        int infoHeight = infoText.measure(theme, getContentWidth(), 
                               theme.getDefaultFont().getHeight())[1];
        playButton = new TextButton("Play");
        int buttonHeight = playButton.measure(theme, getContentWidth(), 
                               theme.getDefaultFont().getHeight())[1];

        // The free height is split in thirds, and each spacer is shortened by half the height of
        // the item after it. Example: a view of 300, text of 100 and a button of 20 give spacing
        // 60 and spacers of 10 and 50.
        int remaining = getViewHeight() - (infoHeight + buttonHeight);
        int spacing = remaining / 3;
        clearItems();
        addItem(new Spacer(spacing - (infoHeight / 2)));
        addItem(infoText);
        addItem(new Spacer(spacing - (buttonHeight / 2)));
        addItem(playButton);
        setSelectionListener(this);
        show();
    }

    protected final void onBack() {
        // Back on this screen always leads to the exit prompt.
        new ExitPrompt().show();
    }

    protected final void openOverlay() {
        // Opening the overlay here opens the help url on the platform instead.
        app.openPlatformUrl(app.getFeatures().getHelpUrl());
    }

    public final void onItemSelected(Component item) {
        if (getItem(getFocusIndex()) == playButton) {
            callback.proceed();
        }
    }

    public final boolean permissionsGranted() {
        Utils utils = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
        // With neither a file connection nor a memory card, nothing needs asking for.
        if (!utils.hasFileConnection() && !(utils.hasMemoryCard())) {
            return true;
        }

        // platform
        app.getServerClient();
        String platform = utils.getPlatform();
        if(platform!=null){
            // The listed platform strings, or a platform reported as null or unknown in any letter
            // case, skip the check.
            if((platform.indexOf("Series_40.6th.1")!=-1) ||  (platform.indexOf("Series_60.3rd.2")!=-1) ||  (platform.toLowerCase().indexOf("null")!=-1) ||  (platform.toLowerCase().indexOf("unknown")!=-1)) return true;
            }
         // platform end

        app.getServerClient();
        int storageType = CoreManager.getStorageType();
        if(storageType==2)
            return true;

        // only platforms other than JP-7 and JP-8 need the permission check
        String platform0 = System.getProperty("com.sonyericsson.java.platform");
        if(platform0 == null || !platform0.startsWith("JP-7")) {
            String platform1 = System.getProperty("com.sonyericsson.java.platform");
            if(platform1 == null || !platform1.startsWith("JP-8")) {

                for (int i=0; i<permissions.length; i++) {
                    // MIDlet.checkPermission returns 0 when denied and -1 when the answer is not
                    // yet known, so the notice is needed unless each permission returns 1.
                    if((app.getMidlet().checkPermission(permissions[i])==0) || (app.getMidlet().checkPermission(permissions[i])==-1)){
                        return false;

                    }
                }

                return true;
            }
        }

        return true;
    }
}
