/*
 * A checked exception whose only state is its message text.
 */
package unnamed;

public class UnsupportedVideoException extends Exception {
	public UnsupportedVideoException(String message) {
		super(message);
	}
}
