package unnamed;

import java.util.Hashtable;

/**
 * A page entry: kind 1 a playable clip, 2 an action link, 3 an ad banner row.
 */
public class ClipData extends Hashtable {
	private final int kind;

	public ClipData() {
		this(1);
	}

	public ClipData(int kind) {
		this.kind = kind;
	}

	public final int getKind() {
		return this.kind;
	}

	/** An ad banner row, which paging and playing skip. */
	public final boolean isHidden() {
		return this.kind == 3;
	}

	public final boolean hasAction() {
		return get("action") != null;
	}
}
