/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package unnamed;

public class FatalPlaybackException extends Exception {
	public FatalPlaybackException(String message) {
		super(message);
	}
}
