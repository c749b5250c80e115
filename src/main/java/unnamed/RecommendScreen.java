package unnamed;

/**
 * Screen for recommending the app by e-mail or SMS. The two check items act as a radio pair
 * tracked by useSms. The screen is rebuilt on every switch, so typed values are kept in the saved
 * fields between rebuilds.
 */
public final class RecommendScreen extends ItemListScreen
		implements SelectionListener, AlertListener {

	private CanvasScreen parent;
	
	private final CheckItem emailChoice = new CheckItem("via EMail");
	
	private final CheckItem smsChoice = new CheckItem("via SMS");

	private final TextItem typeLabel = new TextItem("Select type:");

	private final TextFieldItem nameField = new TextFieldItem("Enter your name:");

	private TextFieldItem contactField;

	private final TextButton sendCommand = new TextButton("Send");
	
	private String savedName;
	private String savedEmail;
	private String savedPhone;
	
	/**
	 * Chooses which contact field rebuild creates. It starts as false, so the screen opens in
	 * e-mail mode.
	 */
	private boolean useSms = false;
	
	/**
	 * Set when Send is pressed and cleared only by rebuild, so further Send presses are ignored
	 * until the shown alert is dismissed (onAlertYes rebuilds).
	 */
	private boolean busy;

	/**
	 * Creates a new share screen.
	 */
	public RecommendScreen(final CanvasScreen parent) {
		this.parent = parent;
		rebuild();
		selectItem(emailChoice);
	}

	/**
	 * Removes all existing items and creates the screen's items.
	 */
	private final void rebuild() {
		// Remove all existing items.
		clearItems();

		// Set the title of this screen.
		setTitle("Recommend to friend");
		
		// Set the soft key labels.
		setSoftKeys(null, "Back");
		
		addItem(typeLabel);
		addItem(emailChoice);
		addItem(smsChoice);
		
		// Restores the name typed before the last rebuild. It is null on the first build and after
		// a successful send.
		nameField.setText(savedName);
		addItem(nameField);		
		
		// A new contact field is built on each rebuild because its label and settings differ
		// between the SMS and e-mail modes.
		if(useSms) {						
			smsChoice.setChecked(true);
			contactField = new TextFieldItem("Enter your friend's number:", 12, 3);
			contactField.setText(savedPhone);
		}
		else{			
			emailChoice.setChecked(true);
			contactField = new TextFieldItem("Enter your friend's e-mail Id:", 256, 1);								
			contactField.setText(savedEmail);
		}
		addItem(contactField);
		
		addItem(sendCommand);
		
		setSelectionListener(this);
		busy = false;
		show();
	}

	/**
	 * Shows the parent screen, or the app's current screen if there is no
	 * parent.
	 */
	protected final void onBack() {
		if (parent != null) {
			parent.show();
		} else {
			AppCore.getInstance().getCurrentScreen().show();
		}
	}

	/**
	 * Handles button presses and validates the user's input.
	 */
	public final void onItemSelected(final Component command) {
		// Toggling either item forces the other to the opposite state, so exactly one stays
		// checked. rebuild clears all items, so the toggled item is selected again afterwards.
		if(command!=null && command instanceof CheckItem) {
			// Keeps what was typed, as rebuild refills the fields from the saved values.
			savedName = nameField.getText();
			if(useSms)
				savedPhone = contactField.getText();
			else
				savedEmail = contactField.getText();
			if(command==emailChoice) {
				if(emailChoice.isChecked()) {
					useSms = false;
					smsChoice.setChecked(false);
				}
				else {
					useSms = true;
					smsChoice.setChecked(true);
				}
				rebuild();
				selectItem(emailChoice);
			}
			else if(command==smsChoice) {
				if(smsChoice.isChecked()) {
					useSms = true;
					emailChoice.setChecked(false);
				}
				else {
					useSms = false;
					emailChoice.setChecked(true);
				}
				rebuild();
				selectItem(smsChoice);
			}
		}
		
		// Checked after the toggle handling, so switching type still works while busy.
		if(busy)
			return;
		
		
		if (command == sendCommand) {
			busy = true;
			if(emailChoice.isChecked()) {
				
				useSms = false;
				// Get the text entered by the user.
				savedName = nameField.getText();
				savedEmail = contactField.getText();
				
				// Check that the name is given and the address contains an @ and a .
				if (savedName.equals("") || savedEmail.indexOf('@') == -1
						|| savedEmail.indexOf('.') == -1) {
					if(savedName.equals(""))
						new AlertScreen("Error!", "Please provide your input", null, "Ok", 
										this, -1).show();
					else
						new AlertScreen("Error!", "Invalid email address.\n\nPlease enter correct email.", null, "Ok", 
							this, -1).show();
				} else {
					// The download link comes from the persisted store. A failed lookup or a
					// missing key falls back to the built-in link.
					String wapUrl = null;
					try {
						PersistHash ph = (PersistHash) ServiceRegistry.getInstance()
								.lookup("PersistHashIntf");
						wapUrl = ph.get("customer.wap.url");
					} catch (Exception e) {					
					}
					if (wapUrl == null) {
						wapUrl = "http://m.vendor.example";
					}
					try {
						AppCore.getInstance().getFeatures().sendEmail(savedEmail,
								savedName + " has shared "
										+ "Demo Player"
										+ " with you",
								savedName + " wants you to try out "
										+ "Demo Player" + "!"
										+ " Visit " + wapUrl + " to download "
										+ "Demo Player"
										+ " and enjoy watching premium video content on your phone!");
	
						// Clear the name field.
						nameField.setText(null);	
						// The saved values are cleared only after sendEmail returns. If it throws,
						// they are kept for the next rebuild.
						showSentMessage(0, savedEmail);
						savedName = null;
						savedEmail = null;
					} 
					catch (Exception e) {						
						new AlertScreen("Error!", "Unable to send email.", null, "Ok", 
								this, -1).show();
					}
				}
			}
			else if(smsChoice.isChecked()) {				
				useSms = true;
				// Get the text entered by the user.
				savedName = nameField.getText();
				savedPhone = contactField.getText();
				
				// Check that the name is given and the number has at least 10 digits.
				if (savedName.equals("") || savedPhone == null 
						|| savedPhone.length() < 10) {
					if(savedName.equals(""))
						new AlertScreen("Error!", "Please provide your input", null, "Ok", 
										this, -1).show();
					else
						new AlertScreen("Error!", "Invalid mobile number.\n\nPlease enter 10 digit number.", null, "Ok", 
							this, -1).show();
				} else {
					String wapUrl = null;
					try {
						PersistHash ph = (PersistHash) ServiceRegistry.getInstance()
								.lookup("PersistHashIntf");
						wapUrl = ph.get("customer.wap.url");
					} catch (Exception e) {					
					}
					if (wapUrl == null) {
						wapUrl = "http://m.vendor.example";
					}
					try {
						SmsSender dl = new SmsSender((byte) 0, savedPhone, 
								savedName + " wants you to try out " + 
								"Demo Player" + "!" + " Visit " + wapUrl + " to download " + 
								"Demo Player" + " and enjoy watching premium video content on your phone!");
						dl.send();
						// Clear the text fields.
						nameField.setText(null);
						contactField.setText(null);
						showSentMessage(1, savedPhone);
						
						savedName = null;
						savedPhone = null;						
					}						
					catch (Exception e) {						
						new AlertScreen("Error!", "Unable to send SMS.", null, "Ok", 
								this, -1).show();
					}
				}
			}
		}
	}

	/**
	 * Display message to user that the e-mail or SMS has been sent
	 * successfully.
	 * 
	 * @param type
	 *            0 for e-mail, 1 for SMS.
	 * @param contact
	 *            The address or number the message has been sent to.
	 */
	private final void showSentMessage(final int type, final String contact) {
		
		// Type 0 is e-mail and 1 is SMS; any other value shows nothing. This screen is the
		// listener, so dismissing the alert rebuilds it.
		AlertScreen message = null;
		switch(type) {
		// Email
		case 0:			
			message = new AlertScreen("Success!", 
								"Email sent to " + contact + ", successfully!\n" + "\n" 
								+ "Thank you.", null, "Ok", this, -1);
			message.show();
			break;
		case 1:
			message = new AlertScreen("Success!", 
								"SMS sent to " + contact + ", successfully!\n" + "\n" 
								+ "Thank you.", null, "Ok", this, -1);
			message.show();
			break;
		}
	}

	/**
	 * Handles an alert's positive button being pressed.
	 */
	public final void onAlertYes(final int alertId) {
		// Every alert from this screen ends here. rebuild restores the fields and clears busy.
		rebuild();
	}

	/**
	 * Handles an alert's negative button being pressed. This is a NOOP.
	 */
	public final void onAlertNo(final int alertId) {
	}
}
