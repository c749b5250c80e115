/*
 * Interface for running observer tasks after a delay, with start, pause, resume, cancel and
 * interval control.
 */
package unnamed;

public interface Scheduler {
	void scheduleTask(TransferObserver observer, long delay,
			Object data);

	void start();

	void pauseAll();

	void resumeAll();

	void delay(long ms);

	void cancelAll();

	void setInterval(long ms);
}
