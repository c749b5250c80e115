package unnamed;

/**
 * Stops the periodic tickers when the MIDlet is destroyed.
 */
public final class BackgroundTasks {
	public static volatile boolean stopRequested;

	/**
	 * Cancels every ticker that DataStore.createTimer handed out.
	 */
	public void stop() {
		DataStore.cancelTimers();
	}
}
