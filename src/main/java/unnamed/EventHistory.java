package unnamed;

import java.util.Vector;

/**
 * Bounded, ordered PersistentHash of pending events (or resume positions). When full, a new key
 * drops the oldest entry. getPingBody builds the ping body from the events allowed by setValidEvents.
 */
public class EventHistory extends PersistentHash implements Keyed {
	private final int capacity;
	private Vector validEvents;

	public EventHistory(int capacity) {
		this.capacity = capacity;
	}

	public void setName(String name) {
		setNamespace(name);
	}

	public synchronized void put(String key, String value) {
		if (value != null && !this.table.containsKey(key) && this.order.size() >= this.capacity
				&& this.order.size() > 0) {
			this.table.remove(this.order.elementAt(0));
			this.order.removeElementAt(0);
		}
		super.put(key, value);
	}

	/**
	 * Drops every entry (the server refused the ping).
	 */
	public void discard() {
		clear();
	}

	/**
	 * Space-separated event names allowed in pings; until set, all are allowed.
	 */
	public synchronized void setValidEvents(String events) {
		this.validEvents = new Vector();
		StringUtil.split(events, " ", this.validEvents);
	}

	/**
	 * The ping body: one "KEY=VALUE" line per pending event whose name (the path element after
	 * "event") is allowed, joined by "\n"; null when there is none.
	 */
	public synchronized String getPingBody() {
		StringBuffer body = new StringBuffer();
		for (int i = 0; i < this.order.size(); i++) {
			String key = (String) this.order.elementAt(i);
			String value = (String) this.table.get(key);
			if (this.validEvents != null) {
				Vector parts = new Vector();
				StringUtil.split(value, "/", parts);
				String event = StringUtil.findValue("event", parts);
				if (event == null || !this.validEvents.contains(event)) {
					continue;
				}
			}
			body.append(body.length() > 0 ? "\n" : "").append(key).append('=').append(value);
		}
		return body.length() > 0 ? body.toString() : null;
	}
}
