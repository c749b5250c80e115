package unnamed;

/**
 * Told when the transfer of a transaction has stalled.
 */
public interface TransferObserver {
	void onWatchdogTimeout(Object transaction);
}
