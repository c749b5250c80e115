/*
 * Runs the purchase flow for one package on a list screen. open looks the package up and builds
 * the info view. The buy button either sends the purchase at once or, after an ad has been shown,
 * first asks for an email and an optional mobile number. The integer state picks what buildScreen
 * draws and what the button and Back key do. showProcessing and showResult, which are public entry
 * points, move the screen into the processing, retry or finished states.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class BuyPackageScreen extends ItemListScreen
    implements SelectionListener, AlertListener {

    private final AppCore app = AppCore.getInstance();
    private EntitlementManager purchaseManager;
    private ProductInfo selectedPackage;
    /**
     * Request map passed to open: "bpkg" holds the package id array and "title" the label for type
     * 1 products. The whole map is also passed on to sendRequest.
     */
    private Hashtable params;
    private CanvasScreen parentScreen;
    private TextButton actionButton;
    /**
     * One button is reused in every state; only its text changes ("Confirm Purchase", "Submit",
     * "Retry"), so `item == buyButton` identifies it whatever it says.
     */
    private final TextButton buyButton = new TextButton("Buy Package");
    /**
     * Counts retries offered after failures (result 1). It starts at 1 and is reset by open and
     * after the last allowed retry.
     */
    private int retryCount = 1;
    /**
     * Screen state: 1 package info, 2 processing, 3 result shown after failure, 4 Back exits the
     * app, 5 email form. buildScreen draws only states 1, 2 and 5.
     */
    private int state = 1;
    private ChannelPage source;
    private int sourceIndex;
    /**
     * Only -1 lets Back in state 1 reopen VideoInfo; any other value makes Back do nothing in that
     * state.
     */
    private int errorCode = -1;
    private String statusTitle = "In Progress";
    private String statusMessage = "Processing...";
    private String packageId;
    private BusyIndicator progressScreen;
    /**
     * Email input limited to 256 characters; the mobile field below allows 10.
     */
    private TextFieldItem emailField = new TextFieldItem("Email ID*", 256, 1);
    private TextFieldItem mobileField = new TextFieldItem("Mobile Number(Optional)", 10, 2);
    /**
     * Credentials last loaded or saved. They prefill the form, and a submit writes through only
     * when the entered values differ from these.
     */
    private String savedEmail;
    private String savedMobile;

    public final void open(Hashtable params, CanvasScreen parent, ChannelPage source, int sourceIndex, int index, int errorCode) {
        this.params = params;
        this.parentScreen = parent;
        this.source = source;
        this.sourceIndex = sourceIndex;
        this.errorCode = errorCode;
        purchaseManager = app.getFeatures().getEntitlements();
        // The index picks one id from the "bpkg" array; that id is kept for the later purchase
        // request.
        packageId = ((String[])this.params.get("bpkg"))[index];
        selectedPackage = purchaseManager.findItem(packageId);
        // An unknown id leaves the screen as it was, with no listener attached and nothing built.
        if(selectedPackage == null)
        {
            return;
        } else
        {
            state = 1;
            retryCount = 1;
            // Routes item selections back to onItemSelected on this screen.
            super.setSelectionListener(this);
            buildScreen();
            return;
        }
    }

    public final void buildScreen() {
        clearItems();
        if(state == 2)
        {
            // The busy indicator is created once and kept across rebuilds until showResult stops
            // and drops it.
            if(progressScreen == null)
                progressScreen = new BusyIndicator(this, 0, false);
            addItem(progressScreen);
            // In the processing view the message becomes the screen title and the title becomes
            // the body text, e.g. showProcessing("Please wait...", "Processing...") titles the
            // screen "Processing...".
            setTitle(statusMessage);
            setSoftKeys(null, null);
            addItem(new TextItem(statusTitle, 1));
            show();
            return;
        }
        if(state == 1)
        {
            setSoftKeys(null, "Back");
            String title = "Package Info";
            if(selectedPackage.getType() == 1)
                title = "Purchase Info";
            setTitle(title);
            Image image = null;
            // The image comes from the screen this one was opened from, at sourceIndex; any other
            // parent type gives no image.
            if(parentScreen instanceof ChannelMenu)
                image = app.getChannelMenu().getItemImage(sourceIndex);
            else
            if(parentScreen instanceof HomeScreen)
                image = app.getHomeScreen().getTileImage(sourceIndex);
            else
            if(parentScreen instanceof ChannelListScreen)
                image = app.getExtrasScreen().getImageAt(sourceIndex);
            if(image != null)
                addItem(new ImageItem(image, 1));
            addItem(new SpacerItem());
            String label;
            if((label = selectedPackage.getLabel()) == null)
                label = "Video Package";
            // For type 1 products the label from params overrides the package label and the "Video
            // Package" fallback.
            if(selectedPackage.getType() == 1)
                label = (String)params.get("title");
            addItem(new TextItem(label, 1));
            String price = selectedPackage.getPrice(app.getSessionId());
            // For example, price "10" and currency "INR" give "Price : 10 INR." followed by a
            // newline and the description.
            String message = (new StringBuffer()).append("Price : ").append(price).append(" ").append(selectedPackage.getCurrency()).append(".").toString();
            message = (new StringBuffer()).append(message).append("\n").append(selectedPackage.getDescription()).toString();
            // Without a description, the text is rebuilt from parts. For example, label "Sports",
            // currency "INR", price "10" and 30 days give "Purchase access to Sports at INR 10 for
            // a period of 30 day(s)." An expiry of -1 omits the period.
            if(selectedPackage.getDescription() == null)
            {
                String product = selectedPackage.getLabel();
                int expiryDays = selectedPackage.getExpiryDays();
                String currency = selectedPackage.getCurrency();
                if(product != null)
                    message = (new StringBuffer()).append("Purchase access to ").append(product).toString();
                if(currency != null)
                    message = (new StringBuffer()).append(message).append(" at ").append(currency).toString();
                if(price != null)
                    message = (new StringBuffer()).append(message).append(" ").append(price).toString();
                if(expiryDays != -1)
                    message = (new StringBuffer()).append(message).append(" for a period of ").append(expiryDays).append(" day(s).").toString();
            }
            addItem(new TextItem(message));
            buyButton.setText("Confirm Purchase");
            addItem(buyButton);
            // actionButton is where focus returns when a non-button item is selected.
            actionButton = buyButton;
            message = (new StringBuffer()).append("You will be billed ").append(price).append(" ").append(selectedPackage.getCurrency()).append(" on your mobile phone number. Your purchase will be effective and confirmed immediately after you have selected the confirm button.").toString();
            addItem(new TextItem(message));
            return;
        }
        if(state == 5)
        {
            // State 5 is the email form shown before purchasing once an ad has been seen.
            setItemSpacing(4);
            setTitle("Confirm Buy");
            setSoftKeys(null, null);
            addItem(new TextItem("Enter your valid email id."));
            // Stored credentials come back as an array: index 0 is the email, index 1 is the
            // mobile number.
            savedEmail = app.loadCredentials()[0];
            if(savedEmail != null)
                emailField.setText(savedEmail);
            savedMobile = app.loadCredentials()[1];
            if(savedMobile != null)
                mobileField.setText(savedMobile);
            addItem(emailField);
            addItem(mobileField);
            // Focus starts on the email field.
            selectItem(emailField);
            buyButton.setText("Submit");
            addItem(buyButton);
            actionButton = buyButton;
        }
    }

    public final void onItemSelected(Component item) {
        if((item instanceof TextButton) || (item instanceof TextFieldItem))
        {
            // Only the buy button acts; selecting a text field does nothing here.
            if(item == buyButton)
                if(state == 5)
                {
                    String email;
                    if((email = emailField.getText()) == null || email.indexOf('@') == -1 || email.indexOf('.') == -1)
                    {
                        // The alert reports to this screen; its Ok goes to onAlertYes, which
                        // rebuilds and shows the form again.
                        new AlertScreen("Invalid Email!", "Please enter a valid email ID.", null, "Ok", this, -1).show();
                        return;
                    }
                    String mobile = mobileField.getText();
                    if(email != savedEmail || mobile != savedMobile)
                    {
                        savedEmail = email;
                        savedMobile = mobile;
                        app.saveCredentials(savedEmail, savedMobile);
                    }
                    sendPurchaseRequest();
                } else
                if(state == 3 || state == 1 && !app.isAdShown())
                {
                    state = 2;
                    buildScreen();
                    showProcessing("Please wait...", "Processing...");
                    sendPurchaseRequest();
                } else
                if(state == 1)
                {
                    state = 5;
                    buildScreen();
                    return;
                }
        } else
        {
            // Selecting any other item returns focus to the current action button.
            selectItem(actionButton);
            repaint();
        }
    }

    private final void sendPurchaseRequest() {
        try
        {
            // The request carries 0, null, the params map, the package id and the product type.
            // Any exception is dropped, so the screen stays in whatever state it was.
            purchaseManager.sendRequest(0, null, params, packageId, selectedPackage.getType());
        }
        catch(Exception exception) { }
    }

    protected final void onBack() {
        // Back in the processing (2) and email form (5) states does nothing.
        switch(state)
        {
        case 1:
            if(errorCode == -1)
            {
                // Reopens the video info for the source item and hides this screen.
                new VideoInfo(source, sourceIndex, parentScreen).onShow();
                hide();
            }
            break;
        case 3:
            parentScreen.show();
            break;
        case 4:
            app.exitApp();
            break;
        }
    }

    /**
     * Switches to the processing view; also a public entry point for progress updates from
     * outside.
     */
    public final void showProcessing(String title, String message) {
        statusTitle = title;
        statusMessage = message;
        state = 2;
        buildScreen();
    }

    /**
     * Replaces the screen with the result text. The title stays "Failed" unless result is 4.
     * Result 3 moves to state 3, and result 2 changes Back to "Exit" without touching state.
     */
    public final void showResult(String content, int result) {
        clearItems();
        if(progressScreen != null)
        {
            progressScreen.stop();
            progressScreen = null;
        }
        addItem(new TextItem(content));
        String title = "Failed";
        setSoftKeys(null, "Back");
        switch(result)
        {
        case 3:
            state = 3;
            break;

        case 2:
            setSoftKeys(null, "Exit");
            break;

        case 1:
            // Retry is offered three times: retryCount goes 1→2, 2→3, 3→4 with a Retry button each
            // time. The fourth failure sees 4 > 3, shows no button and resets the count to 1.
            if(retryCount > 3)
            {
                state = 3;
                retryCount = 1;
            } else
            {
                state = 3;
                // The Retry button is only added here, so pressing it runs the state 3 branch of
                // onItemSelected.
                addItem(new TextItem("or retry now."));
                buyButton.setText("Retry");
                addItem(buyButton);
                retryCount++;
            }
            break;

        case 4:
            title = "Success";
            // After success, state 1 makes Back return to the video info again (when errorCode is
            // -1).
            state = 1;
            break;
        }
        setTitle(title);
        show();
    }

    public final void resetState(int action) {
        // The action code is not used; the screen simply returns to the package info state.
        state = 1;
    }

    public final void onAlertYes(int preserveFocus) {
        // Called when the invalid-email alert is dismissed; it redraws the current state's view.
        buildScreen();
        show();
    }

    public final void onAlertNo(int index) {
    }
}
