/*
 * Unchecked exception holding only a message; callers need not declare it.
 */
package unnamed;

public class NetworkException extends RuntimeException {
	public NetworkException(String message) {
		super(message);
	}
}
