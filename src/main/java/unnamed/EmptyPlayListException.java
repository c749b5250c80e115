/*
 * Checked exception that carries only a message, with no cause.
 */
package unnamed;

public class EmptyPlayListException extends Exception {
	public EmptyPlayListException(String message) {
		super(message);
	}
}
