/*
 * Callbacks for a connection's start, its success, and its failure or error with a code.
 */
package unnamed;

public interface ConnectionListener {
  void onStart();
  void onSuccess(final Object result, final Object user);
  void onFailure(final Object result, final int code, final Exception ex);
  void onError(final Object result, final int code, final Exception ex);
}
