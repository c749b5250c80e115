/*
 * Thread that clears the owner's stored record for a parameter map, then reports the map closed to
 * the owner's listener.
 */
package unnamed;

final class PersistThread extends Thread {
  private final CommandHandler owner;
  private final ParamMap data;

  PersistThread(final CommandHandler owner, final ParamMap processedData) {
    this.owner = owner;
    data = processedData;
  }

  public final void run() {
    owner.clearRmsEntryFor(data);
    owner.getRequestListener().onClosed(data);
  }
}
