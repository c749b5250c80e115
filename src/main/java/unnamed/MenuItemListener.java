package unnamed;

/**
 * Notified whenever the user selects an item of a menu.
 */
public interface MenuItemListener {

	/**
	 * Called whenever an item was selected from the menu.
	 * @param item the selected item
	 */
	public void onItemSelected(ListItem item);

}
