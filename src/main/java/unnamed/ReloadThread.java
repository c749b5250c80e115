/*
 * Runs StreamManager.flushPlaylist for its owner on a separate thread and sets the owner's state
 * to 1 if that throws.
 */
package unnamed;

final class ReloadThread extends Thread {
	private final StreamManager owner;

	ReloadThread(StreamManager parent) {
		this.owner = parent;
	}

	public final void run() {
		try {
			StreamManager.flushPlaylist(this.owner);
		} catch (Exception e) {
			StreamManager.setState(this.owner, 1);
		}
	}
}
