/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package unnamed;

public class PlaybackErrorException extends Exception {
	public PlaybackErrorException(String message) {
		super(message);
	}
}
