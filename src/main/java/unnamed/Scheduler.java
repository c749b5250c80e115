package unnamed;

/**
 * Schedules observer callbacks, each with a long delay and an attached object. The pause, resume
 * and cancel calls act on all tasks.
 */
public interface Scheduler {
	void scheduleTask(TransferObserver paramCallbackInfo, long paramLong,
			Object paramObject);

	void start();

	void pauseAll();

	void resumeAll();

	void delay(long paramLong);

	void cancelAll();

	void setInterval(long paramLong);
}
