package unnamed;

public final class ResumePrompt extends ItemListScreen implements SelectionListener {
	private PermissionCallback navigator;
	private ClipData videoInfo;
	private int resumePosition;
	private TextButton resumeCommand = new TextButton("Resume");
	private TextButton playCommand = new TextButton("Play from start");

	public ResumePrompt(ClipData videoInfo2, int resumePosition2, PermissionCallback parent) {
		this.videoInfo = videoInfo2;
		this.resumePosition = resumePosition2;
		this.navigator = parent;
		setTitle("Resume Video");
		TextItem item1 = new TextItem("Do you wish to resume?");
		item1.setAlignment(1);
		TextItem item2 = new TextItem((String) this.videoInfo.get("title"));
		item2.setAlignment(1);
		String duration = TextUtils.formatDuration((String) this.videoInfo.get("durs"), true);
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
		this.navigator.cancel();
		if (PermissionCallback.getCurrent() != null) {
			PermissionCallback.getCurrent().show();
		} else {
			AppCore.getInstance().selectHomeScreen().show();
		}
	}

	public final void onItemSelected(Component component) {
		if (component == this.playCommand) {
			// A result of 0 starts from the beginning, while Resume passes the saved position.
			this.navigator.setResult(0);
			this.navigator.finish();
		} else if (component == this.resumeCommand) {
			this.navigator.setResult(this.resumePosition);
			this.navigator.finish();
		}
	}
}
