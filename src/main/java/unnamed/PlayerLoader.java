/*
 * Thread that builds the JSR-135 player for one URL on behalf of a VideoPlayer and hands it to
 * preparePlayer. rtsp URLs may get a timestamp prefix on their last path segment and are opened
 * only directly. Other URLs first get a FileStore chosen by scheme, which supplies the MIME type,
 * then try Manager.createPlayer on the URL and fall back to a stream read from the store. On any
 * failure the error is reported, the store and player are closed, and listeners get it through
 * notifyError, wrapped as PlaybackErrorException unless it is a FatalPlaybackException.
 */
package unnamed;

import javax.microedition.media.Manager;

final class PlayerLoader extends Thread {
   private final String url;
   private final ParamMap item;
   private final String tsKey;
   private final VideoPlayer player;

   PlayerLoader(VideoPlayer owner, String url, ParamMap item, String tsKey) {
      this.player = owner;
      this.url = url;
      this.item = item;
      this.tsKey = tsKey;
   }

   public final void run() {
      // Set for cached files that carry a "cfilekey", which forces the stream fallback below.
      boolean withheld = false;
      String ref = this.url;
      if (VideoPlayer.isRunning(this.player)) {
         VideoPlayer.getRegistry(this.player).lookup("FdloadAppIntf");
      }

      ref = VideoPlayer.passThrough(this.player, ref);
      FileStore fileUtils = null;

      try {
         String contentType = "video/3gp";
         if (ref.startsWith("rtsp://")) {
            if (this.tsKey != null) {
               String fileName = ref.substring(ref.lastIndexOf(47) + 1);
               fileName = "jig_ts_" + this.tsKey + "." + fileName;
               ref = ref.substring(0, ref.lastIndexOf(47) + 1) + fileName;
            }
         } else {
            Utils utils = (Utils)VideoPlayer.getRegistry(this.player).lookup("UtilsIntf.class.getName()");
            // The FileStore kind follows the url scheme. Its getMimeType result replaces the default
            // content type.
            if (ref.startsWith("file://")) {
               // The decimal text of the Long, as bytes, is passed to createFileStore.
               Long cacheKey = (Long)this.item.get("cfilekey");
               if (cacheKey != null) {
                  fileUtils = utils.createFileStore(cacheKey.toString().getBytes());
                  withheld = true;
               } else {
                  fileUtils = utils.createFileStore();
               }
            } else if (ref.startsWith("rms://")) {
               fileUtils = utils.createRmsStore();
            } else {
               fileUtils = utils.createMemoryStore();
            }

            contentType = fileUtils.getMimeType(ref);
         }

         try {
            System.gc();
            // These throws are caught just below, so such URLs go straight to the stream fallback.
            if (withheld) {
               throw new Exception("Encrypted video file");
            }

            if (ref.startsWith("rms://")) {
               throw new Exception("rms:// can't be played directly");
            }

            VideoPlayer.setPlayer(this.player, Manager.createPlayer(ref));
            VideoPlayer.getPlayer(this.player).realize();
         } catch (Exception directError) {
            // A player that was created but failed to realize is released before the fallback
            // replaces it.
            if (VideoPlayer.getPlayer(this.player) != null) {
               try {
                  VideoPlayer.getPlayer(this.player).deallocate();
                  VideoPlayer.getPlayer(this.player).close();
                  VideoPlayer.setPlayer(this.player, null);
               } catch (Exception e) {
               }
            }

            // rtsp has no FileStore (fileUtils is null here), so it fails rather than falling
            // back.
            if (ref.startsWith("rtsp://")) {
               VideoPlayer.closePlayerOf(this.player);
               throw new PlayerOpenException(ref + ":" + directError.toString());
            }

            // selectInput must come before openInput; the store is kept on the item under
            // "fileutil".
            fileUtils.selectInput(ref, true);
            this.item.put("fileutil", fileUtils);

            try {
               synchronized(this) {
                  VideoPlayer.setPlayer(this.player, Manager.createPlayer(fileUtils.openInput(), contentType));
               }
            } catch (Exception streamError) {
               VideoPlayer.closePlayerOf(this.player);
               throw new PlayerOpenException(ref + ":" + streamError.toString());
            }
         }

         // Registers the owner as player listener, realizes, prefetches and starts the player, and
         // sets up video or audio-only mode.
         VideoPlayer.preparePlayer(this.player, contentType);
      } catch (Exception e) {
         // Reported under "jp." plus the exception text, with a count of 1.
         Bootstrap.getInstance().report("jp." + e.toString(), 1L);
         if (fileUtils != null) {
            fileUtils.close();
         }

         VideoPlayer.closePlayerOf(this.player);
         if (e instanceof FatalPlaybackException) {
            VideoPlayer.notifyError(this.player, e);
            return;
         }

         PlaybackErrorException error = new PlaybackErrorException(e.toString());
         VideoPlayer.notifyError(this.player, error);
      }

   }
}
