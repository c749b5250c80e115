/*
 * Checked exception for purchase requests; its constructor takes a status.
 */
package unnamed;

public final class PurchaseException extends Exception {
  public PurchaseException(final int status) {
  }
}
