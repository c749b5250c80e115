package unnamed;

/**
 * Sends "back", closes the player and tries once more if the first close throws, then calls
 * setPendingSeek with false.
 */
final class BackgroundThread extends Thread {
   private final PlayerCanvas owner;

   public final void run() {
      PlayerCanvas.dispatchEvent(this.owner, "back");

      try {
         PlayerCanvas.getPlayer(this.owner).close();
      } catch (Exception e) {
         try {
            PlayerCanvas.getPlayer(this.owner).close();
         } catch (Exception retryError) {
         }
      }

      PlayerCanvas.setPendingSeek(this.owner, false);
   }

   BackgroundThread(PlayerCanvas owner) {
      this.owner = owner;
   }
}
