package unnamed;

public final class ResumePrompt extends ItemListScreen implements SelectionListener {
	private PermissionCallback callback;
	private ClipData clip;
	private int resumePosition;
	private TextButton resumeCommand = new TextButton("Resume");
	private TextButton playCommand = new TextButton("Play from start");

	public ResumePrompt(ClipData clip, int resumePosition, PermissionCallback callback) {
		this.clip = clip;
		this.resumePosition = resumePosition;
		this.callback = callback;
		setTitle("Resume Video");
		TextItem item1 = new TextItem("Do you wish to resume?");
		item1.setAlignment(1);
		TextItem item2 = new TextItem((String) this.clip.get("title"));
		item2.setAlignment(1);
		String duration = TextUtils.formatDuration((String) this.clip.get("durs"), true);
		TextItem item3 = new TextItem(new StringBuffer().append("Duration:").append(duration).toString());
		item3.setAlignment(1);
		addItem(item1);
		addItem(this.resumeCommand);
		addItem(this.playCommand);
		addItem(new SpacerItem());
		addItem(item2);
		addItem(item3);
		// Resume is the preselected choice.
		selectItem(this.resumeCommand);
		setSoftKeys(null, "Back");
		setSelectionListener(this);
	}

	protected final void onBack() {
		// Cancel the pending request before leaving. Go back to the current callback's screen if
		// there is one, otherwise to the home screen.
		this.callback.cancel();
		if (PermissionCallback.getCurrent() != null) {
			PermissionCallback.getCurrent().show();
		} else {
			AppCore.getInstance().selectHomeScreen().show();
		}
	}

	public final void onItemSelected(Component component) {
		if (component == this.playCommand) {
			// A result of 0 starts from the beginning, while Resume passes the saved position.
			this.callback.setResult(0);
			this.callback.finish();
		} else if (component == this.resumeCommand) {
			this.callback.setResult(this.resumePosition);
			this.callback.finish();
		}
	}
}
