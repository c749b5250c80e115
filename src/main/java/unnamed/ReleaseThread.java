/*
 * Thread that passes a parameter map to its owner's handleChannelRequestFor, off the caller's
 * thread.
 */
package unnamed;

final class ReleaseThread extends Thread {
  private final CommandHandler owner;
  private final ParamMap data;

  ReleaseThread(final CommandHandler owner, final ParamMap processedData) {
    this.owner = owner;
    data = processedData;
  }

  public final void run() {
    owner.handleChannelRequestFor(data);
  }
}
