/*
 * Connection handler built from a ConnectionListener, which its constructor does not keep.
 */
package unnamed;

public final class ListenerAdapter implements ConnectionHandler {
  ListenerAdapter(final ConnectionListener receiver) {
  }
}
