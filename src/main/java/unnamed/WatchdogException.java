/*
 * A checked exception with just a message, catchable by its type.
 */
package unnamed;

public class WatchdogException extends Exception {
	public WatchdogException(String message) {
		super(message);
	}
}
