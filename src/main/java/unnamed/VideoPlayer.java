/*
 * Wraps one JSR-135 Player at a time. open closes any previous player and starts a PlayerLoader
 * thread that creates, prefetches and starts the new one, so the player field is written from that
 * thread. playerUpdate turns player events into listener calls and drives a one-second progress
 * timer. closePlayer is the teardown path used by close, open, end of media and errors.
 * layoutVideo places the video in a fit or full-screen rectangle computed from the canvas and
 * source sizes.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Single player instance: it registers itself under "MinezoPlayerIntf" in reset, loads media on a
 * PlayerLoader thread and receives JSR-135 events through playerUpdate. Volume moves in steps of
 * 15 and is saved as a step count.
 */
public final class VideoPlayer implements MediaPlayer, PlayerListener {
   /**
    * Volatile because the loader thread assigns it while other threads read it.
    */
   private volatile Player player;
   private volatile ParamMap currentItem;
   private Vector listeners;
   private boolean paused;
   private ServiceRegistry registry = ServiceRegistry.getInstance();
   /**
    * Cleared by setMuted; while set, closePlayer and PlayerLoader look up "FdloadAppIntf".
    */
   private volatile boolean running = true;
   /**
    * Level from 0 to 100, saved through prefs as volume / 15 steps.
    */
   private int volume;
   private DataLoader prefs = DataLoader.getInstance(AppCore.getInstance());
   private Timer timer;
   private boolean fullScreen = false;
   /**
    * Read by ProgressTimerTask; "started" sets it and "stopped" clears it.
    */
   private boolean playing;
   private int offsetY;
   private int offsetX;
   private int fitOffsetX;
   private int fitOffsetY;
   private int scaledWidth;
   private int scaledHeight;
   private int fitWidth;
   private int fitHeight;
   /**
    * Stays true until preparePlayer finds video content; layoutVideo does nothing while it is set.
    */
   private boolean audioOnly;
   private boolean closing;
   /**
    * These flags are static, so every instance shares them. The fit and full-screen geometry is
    * computed once and then reused until a video of another source size is shown.
    */
   private static boolean fitComputed = false;
   private static boolean scaleComputed = false;
   /**
    * Source size of the last laid-out video; a different size clears both computed flags.
    */
   private static int sourceWidth;
   private static int sourceHeight;

   /**
    * Puts the video in the full-screen rectangle when fullScreen is set, otherwise in the fit
    * rectangle, computing the geometry first when the flags are clear. Any control failure is
    * swallowed.
    */
   public final void layoutVideo() {
      // A VideoControl can only be placed while the player is realized and not closed.
      if (this.player != null && this.player.getState() != Player.UNREALIZED && this.player.getState() != Player.CLOSED) {
         if (!this.audioOnly) {
            try {
               VideoControl ctl = (VideoControl)((Controllable)this.player).getControl("VideoControl");
               if (ctl.getSourceWidth() != sourceWidth || ctl.getSourceHeight() != sourceHeight) {
                  sourceWidth = ctl.getSourceWidth();
                  sourceHeight = ctl.getSourceHeight();
                  fitComputed = false;
                  scaleComputed = false;
               }
               if (!fitComputed) {
                  this.computeFit();
               }

               if (this.fullScreen) {
                  ctl.setDisplaySize(this.scaledWidth, this.scaledHeight);
                  ctl.setDisplayLocation(this.offsetX, this.offsetY);
               } else {
                  ctl.setDisplayFullScreen(false);
                  ctl.setDisplaySize(this.fitWidth, this.fitHeight);
                  ctl.setDisplayLocation(this.fitOffsetX, this.fitOffsetY);
               }
            } catch (Exception e) {
            }
         }

      }
   }

   // Sizes the video rectangle for the normal (non full-screen) view.
   private void computeFit() {
      // Fit rectangle: on a portrait screen it fills the width and centers vertically in the video
      // area. Example: screen 240x320, area 200, source 176x144 gives 240x196 at y 2.
      VideoControl ctl = (VideoControl)((Controllable)this.player).getControl("VideoControl");
      CanvasHolder canvas = (CanvasHolder)this.registry.lookup("MinezoPlayerScreenIntf");
      double screenW = canvas.getScreenWidth();
      double screenH = canvas.getScreenHeight();
      if (screenH > screenW && !fitComputed) {
         double displayH = canvas.getVideoAreaHeight();
         this.fitWidth = (int)screenW;
         this.fitHeight = (int)(screenW * ctl.getSourceHeight() / ctl.getSourceWidth());
         this.fitOffsetX = 0;
         this.fitOffsetY = (int)((displayH - this.fitHeight) / 2.0D);
         // Too tall for the area: with fitComputed set the recursion takes the fill-height branch.
         // Source 144x176 on that screen gives 293 > 200, then 163x200 at x 38.
         if (displayH < this.fitHeight) {
            fitComputed = true;
            this.computeFit();
         }
      } else {
         this.fitHeight = canvas.getVideoAreaHeight();
         // Integer arithmetic, so the width is truncated.
         this.fitWidth = this.fitHeight * ctl.getSourceWidth() / ctl.getSourceHeight();
         this.fitOffsetY = 0;
         this.fitOffsetX = (int)((screenW - this.fitWidth) / 2.0D);
      }

      fitComputed = true;
      if (!scaleComputed) {
         // A new fit also refreshes the full-screen rectangle, always computed unrotated here.
         this.computeScale(false);
      }

   }

   // Sizes the video rectangle for the full-screen view; rotated swaps the screen dimensions.
   private void computeScale(boolean rotated) {
      VideoControl ctl = (VideoControl)((Controllable)this.player).getControl("VideoControl");
      CanvasHolder canvas = (CanvasHolder)this.registry.lookup("MinezoPlayerScreenIntf");
      int scr = canvas.getScreenWidth();
      int scr2 = canvas.getScreenHeight();
      if (rotated) {
         int swap = scr;
         scr = scr2;
         scr2 = swap;
      }

      // Landscape fills the height and centers horizontally. Too wide, it recurses into the else
      // branch, which fills the width and centers vertically: 240x320 with source 176x144 gives
      // 240x196 at y 62.
      if (scr > scr2 && !scaleComputed) {
         this.scaledHeight = scr2;
         this.scaledWidth = scr2 * ctl.getSourceWidth() / ctl.getSourceHeight();
         this.offsetY = 0;
         this.offsetX = (scr - this.scaledWidth) / 2;
         if (scr < this.scaledWidth) {
            scaleComputed = true;
            this.computeScale(rotated);
         }
      } else {
         this.scaledWidth = scr;
         this.scaledHeight = scr * ctl.getSourceHeight() / ctl.getSourceWidth();
         this.offsetX = 0;
         this.offsetY = (scr2 - this.scaledHeight) / 2;
      }

      scaleComputed = true;
   }

   /**
    * Only sets the full-screen flag. It takes effect on the next layoutVideo call.
    */
   public final boolean setFullScreen(boolean flag) {
      this.fullScreen = flag;
      return this.fullScreen;
   }

   /**
    * paused changes only when a player exists; with none, nothing happens.
    */
   public final void play() throws MediaException {
      if (this.player != null) {
         this.player.start();
         this.paused = false;
      }
   }

   public final void close() {
      this.closePlayer();
   }

   public final void stop() throws MediaException {
      if (this.player != null) {
         this.player.stop();
         this.paused = true;
      }
   }

   public final void removeListener(PlaybackListener listener) {
      this.listeners.removeElement(listener);
   }

   public VideoPlayer() {
      // Restores the saved step count, so 4 steps gives level 60.
      this.volume = this.prefs.getSteps() * 15;
      this.playing = true;
      this.timer = new Timer();
      this.audioOnly = true;
      this.closing = false;
   }

   /**
    * Must run before addListener, removeListener or any event, because it creates the listener
    * vector; it also publishes this player as "MinezoPlayerIntf".
    */
   public final void reset() {
      this.registry.register("MinezoPlayerIntf", this, null);
      this.listeners = new Vector();
      this.paused = false;
      this.currentItem = null;
   }

   /**
    * Starts from the control's actual level. At 90: 105, capped to 100, saved as 6 steps, so the
    * next start restores 90. Without a usable player only the stored value changes.
    */
   public final int volumeUp() {
      if (this.player != null && this.player.getState() != Player.UNREALIZED) {
         try {
            VolumeControl vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
            this.volume = vc.getLevel();
            this.volume += 15;
            if (this.volume > 100) {
               this.volume = 100;
            }

            vc.setLevel(this.volume);
         } catch (Exception e) {
         }
      } else {
         this.volume += 15;
         if (this.volume > 100) {
            this.volume = 100;
         }
      }

      this.prefs.setSteps(this.volume / 15);
      return this.volume;
   }

   /**
    * Sets the volume to the given steps of 15, capped at 100. A null player throws here.
    */
   public final void setVolumeSteps(int steps) {
      this.volume = steps * 15;
      if (this.volume > 100) {
         this.volume = 100;
      }

      VolumeControl vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
      vc.setLevel(this.volume);
   }

   public final void open(String url, String tsTime, ParamMap item) throws Exception {
      this.closePlayer();
      if (!url.startsWith("file://") && !url.startsWith("mem://") && !url.startsWith("rms://") && !url.startsWith("rtsp://")) {
         throw new Exception("Invalid url for playback: " + url);
      } else {
         this.currentItem = item;
         // Loading runs on its own thread, so open returns before the player exists. Load errors
         // reach listeners through onLoadError.
         Thread thread = new PlayerLoader(this, url, item, tsTime);
         thread.start();
      }
   }

   public final boolean isStarted() {
      try {
         if (this.player != null && Player.STARTED == this.player.getState()) {
            return true;
         }
      } catch (Exception e) {
      }

      return false;
   }

   public final boolean isPaused() {
      return this.paused;
   }

   public final boolean isAudioOnly() {
      return this.audioOnly;
   }

   /**
    * At 100 it first adds 5 so that one step lands on the grid: 100 becomes 90, then 75, 60, and
    * so on down to 0.
    */
   public final int volumeDown() {
      if (this.player != null && this.player.getState() != Player.UNREALIZED) {
         try {
            VolumeControl vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
            this.volume = vc.getLevel();
            if (this.volume == 100) {
               this.volume += 5;
            }

            this.volume -= 15;
            if (this.volume < 0) {
               this.volume = 0;
            }

            vc.setLevel(this.volume);
         } catch (Exception e) {
         }
      } else {
         this.volume -= 15;
         if (this.volume < 0) {
            this.volume = 0;
         }
      }

      this.prefs.setSteps(this.volume / 15);
      return this.volume;
   }

   public final ParamMap getMetadata() {
      return this.currentItem;
   }

   /**
    * Each release step has its own try, so a failing stop still lets deallocate and close run; the
    * player field ends null in every branch.
    */
   private void closePlayer() {
      this.currentItem = null;
      if (this.timer != null) {
         this.timer.cancel();
         this.timer = null;
      }

      try {
         if (this.player != null) {
            // An already closed player needs no release.
            if (this.player.getState() != Player.CLOSED) {
               try {
                  this.player.stop();
               } catch (Exception e) {
               }

               try {
                  this.player.deallocate();
               } catch (Exception e) {
               }

               try {
                  this.player.close();
               } catch (Exception e) {
               }

               this.player = null;
            } else {
               this.player = null;
            }
         } else {
            this.player = null;
         }
      } catch (Exception e) {
      }

      if (this.running) {
         // The lookup result is not used.
         this.registry.lookup("FdloadAppIntf");
      }

   }

   public final boolean isEnded() {
      return false;
   }

   /**
    * Ignores its argument and clears running, which stops the "FdloadAppIntf" lookups in
    * closePlayer and PlayerLoader.
    */
   public final void setMuted(boolean flag) {
      this.running = false;
   }

   public final void addListener(PlaybackListener listener) {
      if (!this.listeners.contains(listener)) {
         this.listeners.addElement(listener);
      }

   }

   /**
    * Forwards each event to the listener method named after it: started, endOfMedia, closed,
    * error, player_stopped and progress (in seconds). Device events are not
    * forwarded.
    */
   private void notifyListeners(String type, Object data) {
      for(int i = 0; i < this.listeners.size(); ++i) {
         PlaybackListener listener = (PlaybackListener)this.listeners.elementAt(i);
         if (type.equals("progress")) {
            listener.onProgress((Long)data);
         } else if (type.equals("started")) {
            listener.onStarted();
         } else if (type.equals("endOfMedia")) {
            listener.onEndOfMedia();
         } else if (type.equals("closed")) {
            listener.onClosed();
         } else if (!type.equals("deviceUnavailable") && !type.equals("deviceAvailable")) {
            if (type.equals("error")) {
               listener.onError();
            } else if (type.equals("player_stopped")) {
               listener.onPlayerStopped();
            }
         }
      }

   }

   /**
    * Local handling runs before listeners hear the event. On endOfMedia and error the player is
    * already closed, so a listener such as PlayList can open the next item at once.
    */
   public void playerUpdate(Player p, String event, Object data) {
      if (event.equals("endOfMedia")) {
         this.closePlayer();
      } else if (event.equals("started")) {
         // Reapplies the stored level, because a new player does not carry it over.
         int val = this.volume;

         try {
            VolumeControl volumeCtrl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
            volumeCtrl.setLevel(val);
         } catch (Exception e) {
         }

         int interval = 1000;
         if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
         }

         this.playing = true;
         this.timer = new Timer();

         try {
            // Progress is sampled every 1000 ms at a fixed rate, starting one second after
            // "started"; any earlier timer is cancelled first.
            this.timer.scheduleAtFixedRate(new ProgressTimerTask(this), 1000L, interval);
         } catch (Exception e) {
         }
      } else if (event.equals("stopped")) {
         this.playing = false;
      } else if (event.equals("deviceUnavailable")) {
      } else if (event.equals("deviceAvailable")) {
         // A device that becomes available again resumes playback; errors are ignored.
         try {
            this.play();
         } catch (Exception e) {
         }
      } else if (event.equals("error")) {
         this.closePlayer();
      }

      this.notifyListeners(event, data);
   }

   static boolean isRunning(VideoPlayer owner) {
      return owner.running;
   }

   static ServiceRegistry getRegistry(VideoPlayer owner) {
      return owner.registry;
   }

   static String passThrough(VideoPlayer owner, String value) {
      return value;
   }

   static Player setPlayer(VideoPlayer owner, Player newPlayer) {
      return owner.player = newPlayer;
   }

   static Player getPlayer(VideoPlayer owner) {
      return owner.player;
   }

   static void closePlayerOf(VideoPlayer owner) {
      owner.closePlayer();
   }

   /**
    * Called on the loader thread. Realize and prefetch run only from the matching state, then
    * video setup, volume restore and start follow in that order. Video content without a
    * VideoControl raises UnsupportedVideoException before anything is shown.
    */
   static void preparePlayer(VideoPlayer owner, String contentType) throws Exception {
      owner.player.addPlayerListener(owner);
      if (owner.player.getState() == Player.UNREALIZED) {
         owner.player.realize();
      }

      if (owner.player.getState() == Player.REALIZED) {
         owner.player.prefetch();
      }

      if (contentType.startsWith("video/")) {
         VideoControl videoCtrl = (VideoControl)((Controllable)owner.player).getControl("VideoControl");
         if (videoCtrl == null) {
            throw new UnsupportedVideoException("Device does not support video control");
         }

         owner.audioOnly = false;
         CanvasHolder canvasHolder = (CanvasHolder)owner.registry.lookup("MinezoPlayerScreenIntf");
         canvasHolder.makeCurrent();

         try {
            // Mode 1 is VideoControl.USE_DIRECT_VIDEO, drawing onto the canvas held by the screen
            // service; failure here is ignored.
            videoCtrl.initDisplayMode(1, canvasHolder.getCanvas());
         } catch (Exception e) {
         }

         videoCtrl.setVisible(true);
         videoCtrl.setDisplayFullScreen(false);
         owner.layoutVideo();
      } else {
         owner.audioOnly = true;
      }

      VolumeControl volumeCtrl = (VolumeControl)((Controllable)owner.player).getControl("VolumeControl");
      if (volumeCtrl != null) {
         // Resets the level from the saved steps, replacing any change made while the player was
         // loading.
         owner.volume = owner.prefs.getSteps() * 15;
         volumeCtrl.setLevel(owner.volume);
      }

      owner.player.start();
      owner.paused = false;
   }

   /**
    * Sends the same exception object to every listener's onLoadError.
    */
   static void notifyError(VideoPlayer owner, Exception error) {
      Exception failure = error;
      VideoPlayer target = owner;

      for(int i = 0; i < target.listeners.size(); ++i) {
         PlaybackListener listener = (PlaybackListener)target.listeners.elementAt(i);
         failure.toString();
         listener.onLoadError(failure);
      }

   }

   static boolean isPlaying(VideoPlayer owner) {
      return owner.playing;
   }

   static void dispatch(VideoPlayer owner, String type, Object data) {
      owner.notifyListeners(type, data);
   }
}
