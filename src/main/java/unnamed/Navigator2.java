package unnamed;

/**
 * Default soft-key labels of the menu overlay.
 */
public final class Navigator2 {

	public Navigator2() {
	}

	public String getLeftLabel() {
		return "Menu";
	}

	public String getRightLabel() {
		return "Back";
	}

	/** Shown on the right key while the menu overlay is open. */
	public String getCenterLabel() {
		return "Cancel";
	}
}
