package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The Class TermsScreen.
 */
public final class TermsScreen extends ItemListScreen implements SelectionListener,
		AlertListener {

	/** The no command. */
	private final TextButton noCommand = new TextButton("No");

	/** The yes command. */
	private final TextButton yesCommand = new TextButton("Yes");

	/**
	 * Instantiates a new terms screen.
	 */
	public TermsScreen() {
		String tnc;
		setTitle("Terms of Service");
		setSoftKeys("Accept", "Decline");
		ThemeConfig.refresh("Welcome!");
		
		MIDlet m = AppCore.getInstance().getMidlet();
		// The app property supplies the terms location. Without it, the built-in text is used.
		tnc = m.getAppProperty("Minezo-App-TnC");

		if (tnc != null) {
			String p1 = "Please read the service agreement provided on our website at \n";
			String p3 = "\nBy clicking on accept, you declare that you have read the document and agree to be bound by the terms specified in it.";
			tnc = p1 + tnc + p3;
		} else {
			tnc = "Please read the service agreement provided on our website at \n" +
				   "www.vendor.example/terms.html\nBy clicking on " +
				   "accept, you declare that you have read the document and " +
				   "agree to be bound by the terms specified in it.";
		}
				
		addItem(new TextItem(tnc));
	}

	/**
	 * Redefines the back action as "decline", which asks for a confirmation
	 * before exiting.
	 */
	protected final void onBack() {
		AlertScreen confirmation = new AlertScreen(0);
		confirmation.setTitle("Confirm?");
		confirmation.addItem(new TextItem(
				"Are you sure you want to decline?\nDeclining will exit the application.",
				1));
		// AlertScreen maps its left key to onAlertNo and its right key to onAlertYes. So "Yes"
		// here exits and "No" returns to this screen.
		confirmation.setSoftKeys("Yes", "No");
		confirmation.setListener(this);
		confirmation.show();
	}

	/**
	 * @see unnamed.ItemListScreen#openOverlay()
	 */
	protected final void openOverlay() {
		// Runs on the left soft key (Accept). It replaces the terms with the audio-test question.
		// Both soft keys are removed so the terms actions cannot fire again.
		clearItems();
		setTitle("Welcome!");
		setSoftKeys(null, null);
		ThemeConfig.refresh("Welcome!");				

		Image logoImage;
		if ((logoImage = ImageLoader.loadLocalizedImage("/logo.png", true)) != null) {
			addItem(new ImageItem(logoImage, 1));
		}

		addItem(new TextItem("You're New!", 1));
		addItem(new TextItem("Do you want to test your phone's Audio?", 1));

		addItem(yesCommand);
		addItem(noCommand);

		selectItem(yesCommand);
		setSelectionListener(this);
	}

	/**
	 * Handles the Yes and No buttons. If No is pressed, the app will continue
	 * to load its home screen. If Yes is pressed, the audio test is shown.
	 */
	public final void onItemSelected(final Component source) {

		// Set the flag used in the app controller.
		AppCore app = AppCore.getInstance();
		// The flag is set before either choice, so both paths go on as initialised.
		app.getDataLoader().setInitialized(true);

		if (source == noCommand) {
			app.contactServer();
		} else if (source == yesCommand) {
			// Test Audio
			(new AudioTest(this, true)).show();
		}

	}

	/**
	 * Called for the alert's left button; exits the application.
	 */
	public final void onAlertNo(final int alertId) {
		// Reached through the "Yes" (left) key of the decline confirmation.
		AppCore.getInstance().exitApp();
	}

	/**
	 * Called for the alert's right button; shows this screen again.
	 */
	public final void onAlertYes(final int alertId) {
		// Reached through the "No" (right) key; the terms are shown again.
		show();
	}
}
