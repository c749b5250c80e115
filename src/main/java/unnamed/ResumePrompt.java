/*
 * Asks whether to resume a clip from a saved position or to play it from the start, and hands the
 * answer to a PermissionCallback. Choosing a button sets the callback's result to the saved
 * position or to 0, and then finishes it. Back cancels the callback instead and returns to its
 * current screen, or to the home screen when there is none.
 */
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
		TextItem prompt = new TextItem("Do you wish to resume?");
		prompt.setAlignment(1);
		TextItem title = new TextItem((String) this.clip.get("title"));
		title.setAlignment(1);
		String duration = TextUtils.formatDuration((String) this.clip.get("durs"), true);
		TextItem durationItem = new TextItem(new StringBuffer().append("Duration:").append(duration).toString());
		durationItem.setAlignment(1);
		addItem(prompt);
		addItem(this.resumeCommand);
		addItem(this.playCommand);
		addItem(new SpacerItem());
		addItem(title);
		addItem(durationItem);
		// Resume is focused first, so the default key press resumes.
		selectItem(this.resumeCommand);
		setSoftKeys(null, "Back");
		setSelectionListener(this);
	}

	protected final void onBack() {
		this.callback.cancel();
		if (PermissionCallback.getCurrent() != null) {
			PermissionCallback.getCurrent().show();
		} else {
			AppCore.getInstance().selectHomeScreen().show();
		}
	}

	public final void onItemSelected(Component component) {
		if (component == this.playCommand) {
			// A position of 0 means play from the start.
			this.callback.setResult(0);
			this.callback.finish();
		} else if (component == this.resumeCommand) {
			this.callback.setResult(this.resumePosition);
			this.callback.finish();
		}
	}
}
