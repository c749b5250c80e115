package unnamed;

/**
 * Sends "back", pauses the player and tries once more if the first pause throws, then calls
 * isSeeking with false.
 */
final class BackgroundThread extends Thread {
   private final PlayerCanvas owner;

   public final void run() {
      PlayerCanvas.dispatchEvent(this.owner, "back");

      try {
         PlayerCanvas.getPlayer(this.owner).pause();
      } catch (Exception e) {
         try {
            PlayerCanvas.getPlayer(this.owner).pause();
         } catch (Exception retryError) {
         }
      }

      PlayerCanvas.isSeeking(this.owner, false);
   }

   BackgroundThread(PlayerCanvas owner) {
      this.owner = owner;
   }
}
