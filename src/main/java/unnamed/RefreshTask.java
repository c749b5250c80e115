/*
 * Timer task that asks the player canvas to resume playback each time it runs.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {
   private final PlayerCanvas target;

   public final void run() {
      PlayerCanvas.resumePlaybackFor(this.target);
   }

   RefreshTask(PlayerCanvas target) {
      this.target = target;
   }
}
