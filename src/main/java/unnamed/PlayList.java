/*
 * Keeps an ordered queue of media items and plays them through the player service registered under
 * "MinezoPlayerIntf". start takes the first queued item, reads its local file URL and "ts" offset,
 * and opens it with this list as the playback listener. Player callbacks then update the state and
 * pass numbered codes to the ResultCallback listeners. When an rtsp item closes, errors or fails
 * to load, a counter of 3 is stored on the item and the RetryScheduler ticks until onRetry opens
 * it again. initialize, run through register or create, must come first, because it builds the
 * vectors and the scheduler.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class PlayList implements RetryListener, PlaybackListener, ViewListener, PlaybackControl {
   /**
    * Service registry used to look up the player and the utilities by name on each call.
    */
   private ServiceRegistry registry = ServiceRegistry.getInstance();
   private Vector items;
   /**
    * Maps each item's "key" value to the item; addSlice and removeSlice update it together with
    * items.
    */
   private Hashtable itemsByKey = new Hashtable();
   private Vector listeners;
   private ParamMap current = null;
   /**
    * 2 while an item is being opened or played, 3 after end of media, 1 otherwise; start proceeds
    * only from 1 or 3.
    */
   private int state = 1;
   private boolean autoAdvance = true;
   private RetryScheduler retryScheduler;

   public final void onResume() {
      try {
         MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
         player.play();
      } catch (Exception e) {
      }

   }

   /**
    * Removes the item from both the list and the key index, under the same lock used by addSlice
    * and start.
    */
   public final void removeSlice(ParamMap item) {
      try {
         synchronized(this) {
            this.items.removeElement(item);
            this.itemsByKey.remove(item.get("key"));
         }
      } catch (Exception e) {
      }

   }

   public final void onPause() {
      try {
         MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
         player.stop();
      } catch (Exception e) {
      }

   }

   /**
    * Unlike onPause, lookup or stop failures propagate to the caller.
    */
   public final void pause() throws Exception {
      MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
      player.stop();
   }

   public final void onPlayerStopped() {
      this.state = 1;
      this.notifyListeners(4, null);
   }

   /**
    * Detaches this list from the player's listeners and then closes the player, ignoring any close
    * failure.
    */
   public final void release() {
      MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
      player.removeListener(this);

      try {
         player.close();
      } catch (Exception e) {
      }

   }

   public final void onClosed() {
      try {
         this.state = 1;
         // Items marked invalid by onBack get no retry.
         if (this.current.containsKey("invalid")) {
            return;
         }

         // A null current item or URL lands in the catch, so nothing is scheduled.
         String url = (String)this.current.get("PlayListIntf.localfileurl");
         if (url.startsWith("rtsp://")) {
            // With a 1 s delay and 1 s period, onRetry counts 3 down to 2, then 1, and at 0
            // reopens the item, about 3 s after this call.
            this.current.put("rtspretry", "3");
            this.retryScheduler.schedule(1000L, 1000L);
         }
      } catch (Exception e) {
      }

   }

   public final void onProgress(Long position) {
      try {
         this.notifyListeners(5, position);
      } catch (Exception e) {
      }

   }

   public final void play() throws Exception {
      MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
      player.play();
   }

   public final void stop() {
      this.state = 1;
      MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
      player.close();
      this.notifyListeners(4, null);
   }

   public final void onStarted() {
      this.notifyListeners(1, null);
   }

   public final void clear() {
      this.items.removeAllElements();
      this.state = 1;
   }

   /**
    * Builds a separate list with its own vectors and scheduler; unlike register, it does not add
    * the list to the registry.
    */
   public final Object create() {
      PlayList list = new PlayList();
      list.initialize();
      return list;
   }

   /**
    * The "invalid" mark makes onClosed and onRetry return early; cancelling stops any pending
    * retry ticks.
    */
   public final void onBack() {
      try {
         this.current.put("invalid", "true");
         this.retryScheduler.cancel();
      } catch (Exception e) {
      }

   }

   public final int getSliceCount() {
      return this.items.size();
   }

   public final boolean isPaused() {
      MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
      return player.isPaused();
   }

   public final void onLoadError(Object data) {
      // Back to idle first, so a retry or later start is not ignored as already playing.
      this.state = 1;

      String filePath;
      try {
         filePath = (String)this.current.get("PlayListIntf.localfileurl");
         if (filePath.startsWith("rtsp://")) {
            this.current.put("rtspretry", "3");
            this.retryScheduler.schedule(1000L, 1000L);
         }
      } catch (Exception e) {
      }

      // Listeners get code 6 with the error object even when a retry has just been scheduled.
      this.notifyListeners(6, data);
   }

   public final void onEndOfMedia() {
      this.state = 3;
      this.notifyListeners(2, null);
      // Code 3 tells listeners nothing is left. Otherwise start takes the first element again, so
      // an ended item has to be removed through removeSlice before the list can advance.
      if (this.items.isEmpty()) {
         this.notifyListeners(3, null);
      } else if (this.autoAdvance) {
         try {
            this.start();
         } catch (Exception e) {
            this.notifyListeners(6, e);
         }

      }
   }

   public final void setAutoAdvance(boolean flag) {
      this.autoAdvance = true;
   }

   /**
    * An rtsp item is retried and end-of-media handling is skipped; any other URL, or a null item
    * or URL, is treated as end of media.
    */
   public final void onError() {
      try {
         String url = (String)this.current.get("PlayListIntf.localfileurl");
         if (url.startsWith("rtsp://")) {
            this.current.put("rtspretry", "3");
            this.retryScheduler.schedule(1000L, 1000L);
            return;
         }
      } catch (Exception e) {
      }

      this.onEndOfMedia();
   }

   /**
    * Makes this list reachable as "PlayListIntf" and builds its queue, listeners and retry timer.
    */
   public final void register() {
      this.registry.register("PlayListIntf", this, null);
      this.initialize();
   }

   /**
    * Only the item choice and state change are locked; opening happens outside the lock. A call
    * while state is 2 returns without doing anything. Any failure, including an empty queue, sets
    * the state back to 1 and is rethrown.
    */
   public final void start() throws Exception {
      try {
         String pathOrUri;
         synchronized(this) {
            if (this.items.isEmpty()) {
               throw new EmptyPlayListException("Play list is empty");
            }

            switch(this.state) {
            case 1:
            case 3:
               this.state = 2;
               this.current = (ParamMap)this.items.firstElement();
               pathOrUri = (String)this.current.get("PlayListIntf.localfileurl");
               break;
            default:
               return;
            }
         }

         MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
         player.addListener(this);
         // "ts" must be a Long; when it is missing the offset text is "0", and a value of 42
         // becomes "42".
         Long offset = (Long)this.current.get("ts");
         String offsetText = "0";
         if (offset != null) {
            offsetText = offset.toString();
         }

         player.open(pathOrUri, offsetText, this.current);
      } catch (Exception e) {
         this.state = 1;
         throw e;
      }
   }

   public final void onFitScreen() {
      try {
         MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
         player.layoutVideo();
      } catch (Exception e) {
      }

   }

   private void initialize() {
      this.items = new Vector();
      this.listeners = new Vector();
      // The utilities service is looked up by the literal key shown, and its timer drives the rtsp
      // retries.
      this.retryScheduler = ((Utils)this.registry.lookup("UtilsIntf.class.getName()")).createTimer();
      this.retryScheduler.setListener(this);
   }

   public final void onRetry(Object data) {
      try {
         if (this.current.containsKey("invalid")) {
            return;
         }

         String retry = (String)this.current.get("rtspretry");
         if (retry == null) {
            return;
         }

         // A non-numeric counter throws NumberFormatException, which the outer catch swallows
         // without rescheduling.
         int idx = Integer.parseInt(retry);
         --idx;
         // At 0 the counter is dropped and the timer is cancelled before reopening, so a new
         // failure can start a fresh countdown of 3.
         if (idx <= 0) {
            this.current.remove("rtspretry");
            this.retryScheduler.cancel();
            try {
               this.start();
            } catch (Exception e) {
               this.notifyListeners(6, e);
            }
            return;
         }

         this.current.put("rtspretry", "" + idx);
      } catch (Exception e) {
      }

   }

   public final void onOriginalSize() {
      try {
         MediaPlayer player = (MediaPlayer)this.registry.lookup("MinezoPlayerIntf");
         player.layoutVideo();
      } catch (Exception e) {
      }

   }

   public final void addCallback(ResultCallback callback) {
      // A callback already present is not added again, so it gets each code only once.
      if (!this.listeners.contains(callback)) {
         this.listeners.addElement(callback);
      }

   }

   /**
    * Codes: 1 from onStarted, 2 and 3 from onEndOfMedia, 4 from onPlayerStopped and stop, 5
    * position in seconds, 6 errors.
    */
   private void notifyListeners(int code, Object payload) {
      for(int idx = 0; idx < this.listeners.size(); ++idx) {
         ResultCallback callback = (ResultCallback)this.listeners.elementAt(idx);
         // Every callback gets the current item, which is null until the first start.
         callback.onResult(code, this.current, payload);
      }

   }

   public final void addSlice(ParamMap item) {
      synchronized(this) {
         this.items.addElement(item);

         try {
            // Hashtable rejects a null key, so an item without "key" is still queued; the
            // exception is caught and the item is only left out of the index.
            this.itemsByKey.put(item.get("key"), item);
         } catch (Exception e) {
         }

      }
   }
}
