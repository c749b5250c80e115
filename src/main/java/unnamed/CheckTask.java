/*
 * Timer task that hides a player canvas's controls whenever they are showing at the time it runs,
 * ignoring any exception thrown by the check or the hiding.
 */
package unnamed;

import java.util.TimerTask;

final class CheckTask extends TimerTask {
   private final PlayerCanvas target;

   public final void run() {
      try {
         if (!PlayerCanvas.isControlsHidden(this.target)) {
            PlayerCanvas.hideControlsFor(this.target);
         }
      } catch (Exception e) {
      }

   }

   CheckTask(PlayerCanvas target) {
      this.target = target;
   }
}
