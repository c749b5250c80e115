package unnamed;

/**
 * The exit confirmation: Yes ends the application, No returns to the screen it came from.
 */
public final class ExitPrompt extends ItemListScreen {
	private final CanvasScreen previous;

	public ExitPrompt() {
		previous = UIManager.getCurrentScreen();
		setTitle("Exit");
		addItem(new TextItem("Do you want to exit?", 1));
		setSoftKeys("Yes", "No");
	}

	protected final void openOverlay() {
		AppCore.getInstance().exitApp();
	}

	protected final void onBack() {
		if (previous != null)
			previous.show();
	}
}
