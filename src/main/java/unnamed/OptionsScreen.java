/*
 * Shows four buttons and acts on the one selected: Help and Contact Us both open the help URL from
 * the app's features, Audio Test hands this screen to AudioTest, and About shows AboutScreen with
 * this screen and the midlet.
 */
package unnamed;

/**
 * The main menu's Help page: Help, Contact Us, Audio Test and About.
 */
public final class OptionsScreen extends ItemListScreen implements SelectionListener {
	public static boolean active;
	private final CanvasScreen parent;
	private final TextButton helpButton = new TextButton("Help");
	private final TextButton contactButton = new TextButton("Contact Us");
	private final TextButton audioButton = new TextButton("Audio Test");
	private final TextButton aboutButton = new TextButton("About");

	public OptionsScreen(CanvasScreen parent) {
		this.parent = parent;
		setTitle("Help");
		setSoftKeys(null, "Back");
		addItem(helpButton);
		addItem(contactButton);
		addItem(audioButton);
		addItem(aboutButton);
		setSelectionListener(this);
	}

	public final void onItemSelected(Component item) {
		AppCore app = AppCore.getInstance();
		// Buttons are matched by identity with the fields, not by their labels.
		if (item == helpButton || item == contactButton) {
			app.openPlatformUrl(app.getFeatures().getHelpUrl());
		} else if (item == audioButton) {
			new AudioTest(this);
		} else if (item == aboutButton) {
			new AboutScreen(this, app.getMidlet()).show();
		}
	}

	/**
	 * Back shows the screen given to the constructor.
	 */
	protected final void onBack() {
		parent.show();
	}
}
