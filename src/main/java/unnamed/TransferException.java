/*
 * A checked exception that carries nothing but a message string.
 */
package unnamed;

public class TransferException extends Exception {
	public TransferException(String message) {
		super(message);
	}
}
