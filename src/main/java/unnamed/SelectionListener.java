package unnamed;

/**
 * Told by a list screen which item was selected.
 */
public interface SelectionListener {
	void onItemSelected(Component item);
}
