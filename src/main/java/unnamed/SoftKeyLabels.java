package unnamed;

/**
 * Default soft-key labels of the menu overlay.
 */
public final class SoftKeyLabels {

	public SoftKeyLabels() {
	}

	public String getLeftLabel() {
		return "Menu";
	}

	public String getRightLabel() {
		return "Back";
	}

	/** Shown on the right key while the menu overlay is open. */
	public String getCancelLabel() {
		return "Cancel";
	}
}
