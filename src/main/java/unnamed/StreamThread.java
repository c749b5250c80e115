/*
 * Opens one slice request on a background thread and then queues its callback table as a track.
 * The Bootstrap "stream.thread" counter goes up at start and down in finally, so it tracks running
 * threads even when the request fails. Any exception goes to handleFailureFor along with the
 * callback table.
 */
package unnamed;

import java.util.Hashtable;

final class StreamThread extends Thread {
	private final StreamManager owner;
	private final String name;
	private final Hashtable clipData;
	private final Hashtable extras;
	private final CopyableTable callback;

	StreamThread(StreamManager parent, String path, Hashtable t,
			Hashtable p, CopyableTable ct) {
		this.owner = parent;
		this.name = path;
		this.clipData = t;
		this.extras = p;
		this.callback = ct;
	}

	public final void run() {
		try {
			Bootstrap b = Bootstrap.getInstance();
			b.increment("stream.thread", 1L);
			this.owner.openSliceRequest(this.name, this.clipData, this.extras,
					this.callback);
			// The track is queued only after openSliceRequest returns, so if that throws, the
			// track is never added.
			StreamManager.getQueue(this.owner).addTrack(this.callback);
			// The queue advances at once only when the owner's state is 1 after queuing.
			if (1 == StreamManager.getState(this.owner))
				StreamManager.getQueue(this.owner).advanceTrack();
		} catch (Exception e) {
			StreamManager.handleFailureFor(this.owner, this.callback, e);
		} finally {
			Bootstrap b = Bootstrap.getInstance();
			b.decrement("stream.thread", 1L);
		}
	}
}
