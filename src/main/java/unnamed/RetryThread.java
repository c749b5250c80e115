/*
 * Retries one item on a background thread: it releases the item's transport and then calls
 * retryWithBackoff. A NetworkException reports a network-coverage message. Any other exception
 * reports a generic retry failure. Both go through failWithMessage.
 */
package unnamed;

final class RetryThread extends Thread {
	private final StreamManager owner;
	private final ParamMap item;

	RetryThread(StreamManager parent, ParamMap ct) {
		this.owner = parent;
		this.item = ct;
	}

	public final void run() {
		try {
			this.owner.releaseTransport(this.item);
			StreamManager.retryWithBackoff(this.owner, this.item);
		} catch (NetworkException ne) {
			StreamManager.failWithMessage(this.owner, this.item,
					"Bad network coverage, please try later");
		} catch (Exception e) {
			StreamManager.failWithMessage(this.owner, this.item,
					"Failed to retry");
		}
	}
}
