/*
 * Declares the callback a RetryScheduler notifies; PlayList uses it to count down rtsp retries.
 */
package unnamed;

public interface RetryListener {
   void onRetry(Object data);
}
