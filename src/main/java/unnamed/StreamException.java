/*
 * Checked exception holding only a message string.
 */
package unnamed;

public class StreamException extends Exception {
	public StreamException(String message) {
		super(message);
	}
}
