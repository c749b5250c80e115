package unnamed;

/**
 * Handles the selections made in the main menu.
 */
final class MainMenuListener implements MenuItemListener {

	/** The app. */
	private final AppCore app;
	
	private CanvasScreen screen;

	/**
	 * Instantiates a new main menu listener.
	 * 
	 * @param app the app
	 */
	public MainMenuListener(final AppCore app,final CanvasScreen screen) {
		this.app = app;
		this.screen = screen;
	}

	/**
	 * @see unnamed.MenuItemListener#onItemSelected(unnamed.ListItem)
	 */
	public final void onItemSelected(final ListItem item) {
		// The screens come from the current instance, and the items are compared against the app
		// passed in.
		final AppCore appRef = AppCore.peekInstance();
		if (item == app.homeItem) {
			appRef.selectHomeScreen().show();
		} else if (item == app.channelsItem) {
			appRef.selectChannelsScreen().show();
		} else if (item == app.helpItem) {
			OptionsScreen.active = false;
			new OptionsScreen(screen).show();
		} else if (item == app.shareItem) {
		    // RecommendScreen shows itself from its constructor via rebuild.
		    new RecommendScreen(screen);

		} else if (item == app.exitItem) {
			new ExitPrompt().show();
		}
	}
}
