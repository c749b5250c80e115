/*
 * Runnable that sets the canvas to the given seek mode and repaints, waits about 150 ms, then sets
 * seek mode 1 and repaints again; an interrupted sleep is ignored.
 */
package unnamed;

final class RepaintTask implements Runnable {
   private final PlayerCanvas target;
   private final int state;

   public final void run() {
      PlayerCanvas.setSeekMode(this.target, this.state);
      this.target.repaint();

      try {
         Thread.sleep(150L);
      } catch (Exception e) {
      }

      PlayerCanvas.setSeekMode(this.target, 1);
      this.target.repaint();
   }

   RepaintTask(PlayerCanvas target, int state) {
      this.target = target;
      this.state = state;
   }
}
