/*
 * Checked exception built from a message alone, with no cause or extra fields.
 */
package unnamed;

public class PlayerOpenException extends Exception {
	public PlayerOpenException(String message) {
		super(message);
	}
}
