/*
 * Subclass of HttpStream that adds nothing and inherits all its behaviour.
 */
package unnamed;

final class SocketStream extends HttpStream {
}
