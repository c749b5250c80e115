/*
 * A ParamMap tied to a StreamManager, whose copy builds a new table with the same owner and every
 * key-value pair.
 */
package unnamed;

import java.util.Enumeration;

public final class CopyableTable extends ParamMap {
	private StreamManager owner;

	public CopyableTable(StreamManager parent) {
		this.owner = parent;
	}

	public final ParamMap copy() {
		// The copy is shallow: both tables share the same key and value objects.
		CopyableTable d = new CopyableTable(this.owner);
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			d.put(key, get(key));
		}
		return d;
	}
}
