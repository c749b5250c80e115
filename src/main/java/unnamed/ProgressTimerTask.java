/*
 * Timer task that, while the VideoPlayer is playing, reads the media time in microseconds, turns
 * it into whole seconds and sends it as a "progress" event.
 */
package unnamed;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {
   private final VideoPlayer player;

   public final void run() {
      if (!VideoPlayer.isPlaying(this.player)) {
      } else {
         long mediaTime = 0L;

         try {
            long duration = VideoPlayer.getPlayer(this.player).getMediaTime();
            // Two divisions by 1000 give seconds, so 2,500,000 µs becomes 2; values under one
            // second give 0 and send nothing.
            duration /= 1000L;
            duration /= 1000L;
            if (duration > 0L) {
               VideoPlayer.dispatch(this.player, "progress", new Long(duration));
            }
         } catch (Exception e) {
         }

      }
   }

   ProgressTimerTask(VideoPlayer owner) {
      this.player = owner;
   }
}
