package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Menu entry: a label and an optional icon.
 */
public final class ListItem {
	private final String label;
	private Image icon;

	public ListItem(String label, Image icon) {
		this.label = label;
		this.icon = icon;
	}

	public String getLabel() {
		return label;
	}

	public Image getIcon() {
		return icon;
	}

	public void setIcon(Image icon) {
		this.icon = icon;
	}
}
