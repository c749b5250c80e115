package unnamed;

/**
 * Spacer of half the default font height.
 */
public final class SpacerItem extends Spacer {

	public SpacerItem() {
		super(getFontHeight() / 2);
	}
}
