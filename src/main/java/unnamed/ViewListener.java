package unnamed;

/**
 * Views added to a CanvasHolder get show, hide, key and focus callbacks.
 */
public interface ViewListener {
	void onShow();

	void onHide();

	void onKey();

	void onFocus();

	void onBlur();
}
