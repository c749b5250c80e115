package unnamed;

/**
 * Creates an alert screen that can be displayed for alerts, with a title, a
 * message and up to 2 buttons.
 */
public final class AlertScreen extends ItemListScreen {

	/** The message label. */
	private final TextItem messageLabel = new TextItem();

	/** The listener. */
   private AlertListener listener;

   /** The alert type. */
   private int alertType = 0;

	/**
	 * Creates an AlertScreen.
	 * 
	 * @param type unused; the alert type stays 0.
	 */
	public AlertScreen(final int type) {
	}

	/**
	 * Creates a Alert Screen object for the user to dismiss.
	 * 
	 * @param title alert title.
	 * @param message alert message.
	 * @param leftButton text for the left button.
	 * @param menuButton text for the menu button.
	 * @param listener the listener.
	 * @param type type passed back to the listener.
	 */
	public AlertScreen(final String title, final String message,
			final String leftButton, final String menuButton,
			final AlertListener listener, final int type) {

		// Set the title of this screen.
		setTitle(title);

		// Set the two text values for this alert screen.
		setSoftKeys(leftButton, menuButton);

		// Show the message
		messageLabel.setText(message);
		// Removing first keeps the message in the list only once.
		removeItem(messageLabel);
		addItem(messageLabel);

		repaint();

		setListener(listener);

		alertType = type;

	}

	/**
	 * Allows users of this object to set the listener.
	 * 
	 * @param newListener alert listener.
	 */
	public final void setListener(final AlertListener newListener) {
		this.listener = newListener;
	}

	/**
	 * Hides the alert and notifies the listener when the right button is
	 * pressed.
	 */
	protected final void onBack() {
		// The base back handling always runs first. The listener is told only when a right button
		// label was given.
		super.onBack();
		if (listener != null && getRightSoftKey() != null) {
			hide();
			listener.onAlertYes(alertType);
		}
	}

	/**
	 * Hides the alert and notifies the listener when the left button is
	 * pressed.
	 */
	protected final void openOverlay() {
		// Left button. Nothing happens without both a listener and a left label.
		if (listener != null && getLeftSoftKey() != null) {
			hide();
			listener.onAlertNo(alertType);
		}
	}
}
