/*
 * Declares a repeating timer with one listener that can be scheduled, restarted, cancelled and
 * queried.
 */
package unnamed;

public interface RetryScheduler {
   void setListener(RetryListener listener);

   void schedule(long delay, long period);

   void restart(Object data);

   void cancel();

   boolean isRunning();
}
