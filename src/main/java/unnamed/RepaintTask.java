package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Shows the given seek mode for 150 ms, then returns to mode 1. The sleep blocks whichever thread
 * runs this.
 */
final class RepaintTask implements Runnable {
   private final PlayerCanvas target;
   private final int state;

   public final void run() {
      PlayerCanvas.setSeekMode(this.target, this.state);
      ((Canvas)this.target).repaint();

      try {
         Thread.sleep(150L);
      } catch (Exception e) {
      }

      PlayerCanvas.setSeekMode(this.target, 1);
      ((Canvas)this.target).repaint();
   }

   RepaintTask(PlayerCanvas target, int state) {
      this.target = target;
      this.state = state;
   }
}
