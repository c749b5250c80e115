/*
 * Keeps an ordered set of ParamMap items and a list of TrackCallback listeners. advanceTrack marks
 * the next item that has not been handed out and tells each listener about it. handedOut is always
 * a subset of items, because removeTrack and clear trim both lists and advanceTrack only picks
 * from items. An item that is removed and then added again can therefore be handed out again.
 */
package unnamed;

import java.util.Vector;

/**
 * Request queue registered as "XqIntf.class.getName()". advanceTrack hands the first item not yet
 * handed out to every callback; items leave only by removeTrack or clear, compared by identity.
 */
public final class RequestQueue implements PlaylistControl {
	private final Vector items = new Vector();
	private final Vector handedOut = new Vector();
	private final Vector callbacks = new Vector();
	private String loader;

	public final void register() {
		// The key is that exact literal text, and ServiceRegistry replaces any service already
		// stored under it.
		ServiceRegistry.getInstance().register("XqIntf.class.getName()", this, (ParamMap) null);
	}

	/**
	 * Returns a new, empty queue with no callbacks, which is not registered.
	 */
	public final Object create() {
		return new RequestQueue();
	}

	/**
	 * Duplicates are judged by identity, so an equal but distinct map is still added.
	 */
	public final synchronized void addTrack(ParamMap item) {
		if (indexOf(this.items, item) < 0) {
			this.items.addElement(item);
		}
	}

	public final synchronized void removeTrack(ParamMap item) {
		int i = indexOf(this.items, item);
		if (i >= 0) {
			this.items.removeElementAt(i);
		}
		i = indexOf(this.handedOut, item);
		if (i >= 0) {
			this.handedOut.removeElementAt(i);
		}
	}

	public final synchronized void clear() {
		this.items.removeAllElements();
		this.handedOut.removeAllElements();
	}

	/** Nothing runs inside the queue, so there is nothing to halt. */
	public final void stop() {
	}

	public final void advanceTrack() {
		ParamMap next = null;
		Vector targets;
		// Callbacks are copied under the lock and called after it is released. Listener work then
		// does not hold up other threads, and a listener that adds callbacks does not change the
		// list being walked.
		synchronized (this) {
			for (int i = 0; i < this.items.size(); i++) {
				ParamMap item = (ParamMap) this.items.elementAt(i);
				if (indexOf(this.handedOut, item) < 0) {
					next = item;
					this.handedOut.addElement(item);
					break;
				}
			}
			// If no items are queued, or every item was already handed out, no callback is told.
			if (next == null) {
				return;
			}
			targets = new Vector();
			for (int i = 0; i < this.callbacks.size(); i++) {
				targets.addElement(this.callbacks.elementAt(i));
			}
		}
		for (int i = 0; i < targets.size(); i++) {
			((TrackCallback) targets.elementAt(i)).onTrackReady(next);
		}
	}

	public final synchronized int getCount() {
		return this.items.size();
	}

	public final synchronized void addTrackCallback(TrackCallback callback) {
		if (!this.callbacks.contains(callback)) {
			this.callbacks.addElement(callback);
		}
	}

	public final synchronized void selectTrack(String name) {
		this.loader = name;
	}

	/** The head of the queue, or null. */
	public final synchronized ParamMap current() {
		// handedOut is ignored here: the head is returned whether or not it was already handed
		// out.
		return this.items.isEmpty() ? null : (ParamMap) this.items.elementAt(0);
	}

	private static int indexOf(Vector v, Object o) {
		for (int i = 0; i < v.size(); i++) {
			if (v.elementAt(i) == o) {
				return i;
			}
		}
		return -1;
	}
}
