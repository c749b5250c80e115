package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A channel page, or a link to one. The "< Prev" and "Next >" paging links carry their kind.
 */
public class ChannelPage extends Hashtable {
	public static final int PREV_PAGE = 1;
	public static final int NEXT_PAGE = 2;

	private final int kind;
	private final Vector items = new Vector();
	private String currentId;

	public ChannelPage() {
		this(0);
	}

	public ChannelPage(int kind) {
		this.kind = kind;
	}

	public final void addItem(Hashtable entry) {
		this.items.addElement(entry);
	}

	/** The live entry vector: screens insert ad rows into it. */
	public final Vector getItems() {
		return this.items;
	}

	public final boolean isPrevLink() {
		return this.kind == PREV_PAGE;
	}

	public final boolean isNextLink() {
		return this.kind == NEXT_PAGE;
	}

	/** A paging link, skipped when paging between entries. */
	public final boolean isPagingLink() {
		return this.kind == PREV_PAGE || this.kind == NEXT_PAGE;
	}

	public final void setSelected(String id) {
		this.currentId = id;
	}

	public final String getCurrentId() {
		return this.currentId;
	}
}
