/*
 * Singleton ad scheduler that keeps four AdEntry queues and shows at most one ad of each type per
 * requesting screen session. start records the listener and marks a type as waiting (state 1).
 * dispatch serves the first waiting type: it replays a cached ad, asks for more ads when the queue
 * is short, or shows or downloads the queue head. show attaches an ad only while the matching
 * screen is current and moves its type to state 2. Downloads come back through onAdFinished, and
 * pause or disableLoading only stop new fetches.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class AdScheduler {

  // Ad types shown on channel lists (the ad.slots setting) and on the home screen (home.ad.slots).
  public static boolean channelAdType2 = false;

  public static boolean channelAdType1 = false;

  public static boolean channelAdType3 = false;

  public static boolean homeAdType2 = false;

  public static boolean homeAdType1 = true;

  public static boolean homeAdType3 = false;

  public static boolean showStartAd = false;

  public static boolean showExitAd = false;

  public static int defaultTimeoutMs = 10000;

  public static int shortTimeoutMs = 10000;

  public static int longTimeoutMs = 20000;

  /**
   * This is the replay window for the last shown ad of a type. With 0, dispatch's elapsed-time
   * check fails for any non-negative elapsed time, so no replay happens.
   */
  public static int cacheTtlMs = 0;

  /**
   * show updates these timestamps and the lastTypeNAd fields only when cacheEnabled is set and the
   * ad came from a queue.
   */
  private static long lastType1ShownAt = 0L;

  private static long lastType2ShownAt = 0L;

  private static long lastType3ShownAt = 0L;

  public static boolean cacheEnabled = false;

  /**
   * Both flags gate only fillSlot, so ads already queued are still shown while paused or while
   * loading is disabled.
   */
  private boolean loadingEnabled = true;

  private boolean active = true;

  private Vector type1Queue = new Vector();

  private Vector type2Queue = new Vector();

  private Vector type4Queue = new Vector();

  private Vector type3Queue = new Vector();

  /**
   * This is the number of ad file slots that fillSlot cycles through, and it must be nonzero.
   * nextSlot holds the last slot requested and is 0 before the first request.
   */
  private int slotCount = 1;

  private int nextSlot = 0;

  /**
   * The queue must hold at least this many ads before dispatch shows the head instead of fetching
   * more.
   */
  private int queueDepth = 1;

  private AdListener adListener;

  private String currentSession;

  /**
   * Per-type state: 0 idle, 1 waiting for an ad, 2 ad attached in this session. start resets all
   * four to 0, setState writes 1 and show writes 2.
   */
  private int state1 = 0;

  private int state2 = 0;

  private int state4 = 0;

  private int state3 = 0;

  /**
   * Percentage of fillSlot calls that request a network ad instead of an ad file.
   */
  private int netAdPercent = 0;

  /**
   * Holds ads whose content download was requested, keyed by adId, so each is requested once until
   * onAdFinished removes it.
   */
  private Hashtable pendingAds = new Hashtable();

  private AdEntry lastType1Ad = null;

  private AdEntry lastType2Ad = null;

  private AdEntry lastType3Ad = null;

  private static AdScheduler instance = new AdScheduler();

  /**
   * Counts fillSlot fetches in this session. start resets it, and fillSlot stops after four.
   */
  private int retryCount = 0;

  private AppCore manager = AppCore.getInstance();

  public static AdScheduler getInstance() {
    return instance;
  }

  public final void setSlotCount(final int count) {
    slotCount = count;
  }

  /**
   * A typed ad is dropped when its type's queue already holds the same adId; any-type ads skip
   * this check. An any-type ad goes to the first waiting type (1, 2, then 3) and takes that slot
   * number; otherwise it goes to the shortest enabled queue.
   */
  public final synchronized void enqueue(final AdEntry ad) {
    boolean isDuplicate = false;

    if (!ad.isAnyType()) {
      if (ad.isType1()) {
        AdEntry existing = null;
        for (int i = 0; i < type1Queue.size(); i++) {
          existing = (AdEntry) type1Queue.elementAt(i);
          if (existing.adId.equals(ad.adId)) {
            isDuplicate = true;
            break;
          }
        }
      } else if (ad.isType2()) {
        AdEntry existing = null;
        for (int i = 0; i < type2Queue.size(); i++) {
          existing = (AdEntry) type2Queue.elementAt(i);
          if (existing.adId.equals(ad.adId)) {
            isDuplicate = true;
            break;
          }
        }
      } else if (ad.isType3()) {
        AdEntry existing = null;
        for (int i = 0; i < type3Queue.size(); i++) {
          existing = (AdEntry) type3Queue.elementAt(i);
          if (existing.adId.equals(ad.adId)) {
            isDuplicate = true;
            break;
          }
        }
      } else if (ad.isType4()) {
        AdEntry existing = null;
        for (int i = 0; i < type4Queue.size(); i++) {
          existing = (AdEntry) type4Queue.elementAt(i);
          if (existing.adId.equals(ad.adId)) {
            isDuplicate = true;
            break;
          }
        }
      }
    }

    if (!isDuplicate) {
      if (ad.isType4()) {
        type4Queue.addElement(ad);
      } else if (ad.isAnyType()) {
        if (getState(1) == 1) {
          ad.slot = "1";
          type1Queue.addElement(ad);
        } else if (getState(2) == 1) {
          ad.slot = "2";
          type2Queue.addElement(ad);
        } else if (getState(3) == 1) {
          ad.slot = "3";
          type3Queue.addElement(ad);
        } else {
          // Put the ad into the shortest enabled queue
          final int type3Count = (channelAdType3 || homeAdType3) ? type3Queue.size() : 1000;
          final int type1Count = (channelAdType1 || homeAdType1) ? type1Queue.size() : 1000;
          final int type2Count = (channelAdType2 || homeAdType2) ? type2Queue.size() : 1000;
          // A disabled type counts as 1000, so any enabled queue with fewer ads beats it. Ties go
          // to type 1, then type 2. Example: type 1 enabled with 2 ads, type 2 disabled, type 3
          // enabled and empty gives 2, 1000 and 0, so the ad goes to slot 3.
          if (type1Count <= type2Count && type1Count <= type3Count) {
            ad.slot = "1";
            type1Queue.addElement(ad);
          } else if (type2Count <= type1Count && type2Count <= type3Count) {
            ad.slot = "2";
            type2Queue.addElement(ad);
          } else {
            ad.slot = "3";
            type3Queue.addElement(ad);
          }
        }
      } else if (ad.isType3()) {
        type3Queue.addElement(ad);
      } else if (ad.isType1()) {
        type1Queue.addElement(ad);
      } else if (ad.isType2()) {
        type2Queue.addElement(ad);
      }
    }
  }

  /**
   * Issues at most one fetch per call. The type only tags network requests; file requests use the
   * rotating slot instead.
   */
  private void fillSlot(final int type) {
    if (retryCount >= 4 || !active || !loadingEnabled) {
      return;
    }

    retryCount++;

    // With netAdPercent 30, draws up to 30 fetch a network ad and higher draws fetch an ad file.
    final int rnd = Action.randomInt(100) + 1;

    // netAdPercent is the percentage of requests that fetch a network ad
    if (netAdPercent >= rnd) {

      try {
        // Type 4 network ads are requested with "in" and the other types with "bt". A failed
        // request is swallowed but still counts against retryCount.
        if (type == 4) {
          AppCore.getInstance().getServerClient().requestNetAd("" + type, "in", null);
        } else {
          AppCore.getInstance().getServerClient().requestNetAd("" + type, "bt", null);
        }
      } catch (final Exception ex) {
      }

    } else {

      final CoreManager srvClient = AppCore.getInstance().getServerClient();
      // Cycles through slots 1 to slotCount. With slotCount 3, nextSlot goes 0, 1, 2, 3, 1.
      nextSlot = nextSlot % slotCount + 1;
      srvClient.requestAdFile("" + nextSlot);
    }
  }

  private Vector getQueue(final int type) {
    if (type == 1) {
      return type1Queue;
    }

    if (type == 2) {
      return type2Queue;
    }

    if (type == 3) {
      return type3Queue;
    }

    return type4Queue;
  }

  /**
   * Handles at most one type per call, the first waiting one in the order 1, 2, 3, 4. A cache
   * replay returns early. Otherwise a short queue triggers fillSlot, and a full one shows its head
   * when the head is ready or its file is stored; if not, it starts the head's download.
   */
  public final void dispatch() {
    boolean noCache = true;

    if (cacheEnabled) {
      // Replays pass updateCache false, so nothing leaves a queue and the timestamp is not
      // refreshed. The TTL therefore runs from the first showing.
      if (state1 == 1 && lastType1Ad != null && System.currentTimeMillis() - lastType1ShownAt < cacheTtlMs) {
        show(lastType1Ad, false);
        noCache = false;
      } else if (state2 == 1 && lastType2Ad != null && System.currentTimeMillis() - lastType2ShownAt < cacheTtlMs) {
        show(lastType2Ad, false);
        noCache = false;
      } else if (state3 == 1 && lastType3Ad != null && System.currentTimeMillis() - lastType3ShownAt < cacheTtlMs) {
        show(lastType3Ad, false);
        noCache = false;
      }
    }

    if (!noCache) {
      return;
    }

    if (state1 == 1) {
      if (getQueue(1).size() < queueDepth) {
        fillSlot(1);
      } else {
        AdEntry candidate;
        // The head is only peeked; it leaves the queue when show attaches it with updateCache
        // true.
        if ((candidate = peekQueue(1)) != null) {
          if (candidate.ready || hasCachedAd(candidate.adId)) {
            show(candidate, true);
          } else {
            markPending(candidate);
          }
        }
      }
    } else if (state2 == 1) {
      if (getQueue(2).size() < queueDepth) {
        fillSlot(2);
      } else {
        AdEntry candidate;
        if ((candidate = peekQueue(2)) != null) {
          if (candidate.ready || hasCachedAd(candidate.adId)) {
            show(candidate, true);
          } else {
            markPending(candidate);
          }
        }
      }
    } else if (state3 == 1) {
      if (getQueue(3).size() < queueDepth) {
        fillSlot(3);
      } else {
        AdEntry candidate;
        if ((candidate = peekQueue(3)) != null) {
          if (candidate.ready || hasCachedAd(candidate.adId)) {
            show(candidate, true);
          } else {
            markPending(candidate);
          }
        }
      }
    } else if (state4 == 1) {
      if (getQueue(4).size() < queueDepth) {
        fillSlot(4);
      } else {
        AdEntry candidate;
        if ((candidate = peekQueue(4)) != null) {
          if (candidate.ready || hasCachedAd(candidate.adId)) {
            show(candidate, true);
          } else {
            markPending(candidate);
          }
        }
      }
    }
  }

  /**
   * Acts only when a listener is registered and the current screen is a VideoInfo, or one of the
   * listed screens whose label matches the session. Those screens are cast to AdListener. The ad
   * is attached only if its own type is still waiting, and the move to state 2 stops a second ad
   * of that type in the session.
   */
  private void show(final AdEntry ad, final boolean updateCache) {
    CanvasScreen screen;

    if (((((screen = UIManager.getCurrentScreen()) instanceof ChannelMenu || screen instanceof HomeScreen || screen instanceof ChannelListScreen || screen instanceof ChannelsScreen || screen instanceof AdScreen
        || screen instanceof SplashScreen)
        && ((AdListener) screen).getLabel().equals(currentSession)) || screen instanceof VideoInfo)
        && adListener != null) {
      if (ad.isType1() && getState(1) == 1) {
        // Replacing the cached ad with a different adId first deletes the old ad's stored file.
        // Type 4 ads are never cached.
        if (cacheEnabled && updateCache) {
          if (lastType1Ad != null && !lastType1Ad.adId.equals(ad.adId)) {
            clearCachedAd(lastType1Ad.adId);
          }
          lastType1Ad = ad;
          lastType1ShownAt = System.currentTimeMillis();
        }

        // Replays skip removal because the cached ad already left its queue when it was first
        // shown.
        if (updateCache) {
          removeFromQueue(ad);
        }
        state1 = 2;
        adListener.attach(ad);
      } else if (ad.isType2() && getState(2) == 1) {
        if (cacheEnabled && updateCache) {
          if (lastType2Ad != null && !lastType2Ad.adId.equals(ad.adId)) {
            clearCachedAd(lastType2Ad.adId);
          }
          lastType2Ad = ad;
          lastType2ShownAt = System.currentTimeMillis();
        }

        if (updateCache) {
          removeFromQueue(ad);
        }
        state2 = 2;
        adListener.attach(ad);
      } else if (ad.isType3() && getState(3) == 1) {
        if (cacheEnabled && updateCache) {
          if (lastType3Ad != null && !lastType3Ad.adId.equals(ad.adId)) {
            clearCachedAd(lastType3Ad.adId);
          }
          lastType3Ad = ad;
          lastType3ShownAt = System.currentTimeMillis();
        }

        if (updateCache) {
          removeFromQueue(ad);
        }
        state3 = 2;
        adListener.attach(ad);
      } else if (ad.isType4() && getState(4) == 1) {
        if (updateCache) {
          removeFromQueue(ad);
        }
        state4 = 2;
        adListener.attach(ad);
      }
    }
  }

  private void removeFromQueue(final AdEntry ad) {
    if (ad.isType4()) {
      type4Queue.removeElement(ad);
    } else if (ad.isType3()) {
      type3Queue.removeElement(ad);
    } else if (ad.isType1()) {
      type1Queue.removeElement(ad);
    } else if (ad.isType2()) {
      type2Queue.removeElement(ad);
    }
  }

  /**
   * Checks the memory store for the file at the path ImageLoader.resolveUrl builds from the adId
   * and 3. clearCachedAd deletes that same path.
   */
  private static boolean hasCachedAd(final String adId) {
    final Utils util = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
    final FileStore fileStore = util.createMemoryStore();
    final String path = ImageLoader.resolveUrl(adId, 3);

    return fileStore.exists(path);
  }

  /**
   * Deletes the ad's stored file if present and ignores any failure.
   */
  public static void clearCachedAd(final String adId) {
    try {
      final Utils util = (Utils) ServiceRegistry.getInstance().lookup("UtilsIntf.class.getName()");
      final FileStore fs = util.createMemoryStore();

      final String directory = ImageLoader.resolveUrl(adId, 3);
      if (fs.exists(directory)) {
        fs.delete(directory);
      }
    } catch (final Exception ex) {
    }
  }

  /**
   * Any type other than 1, 2 or 3 maps to type 4, as in getQueue.
   */
  private int getState(final int type) {
    if (type == 1) {
      return state1;
    }

    if (type == 2) {
      return state2;
    }

    if (type == 3) {
      return state3;
    }

    return state4;
  }

  /**
   * Marks a type as waiting. Values other than 1 to 3 select type 4.
   */
  private void setState(final int type, final int value) {
    if (type == 1) {
      state1 = 1;
    } else if (type == 2) {
      state2 = 1;
    } else if (type == 3) {
      state3 = 1;
    } else {
      state4 = 1;
    }
  }

  /**
   * A first listener, a new session label or essential starts a new session: all states and the
   * fetch count reset, and only this type waits. Within the same session, a type that is already
   * waiting or shown returns without dispatching. The result is null on every path.
   */
  public final AdEntry start(final AdListener adListener, final int type, final boolean essential) {
    if (this.adListener == null || !adListener.getLabel().equals(currentSession) || essential) {
      this.adListener = adListener;
      currentSession = adListener.getLabel();

      state2 = 0;
      state1 = 0;
      state4 = 0;
      state3 = 0;

      retryCount = 0;

      setState(type, 1);
    } else {

      if (getState(type) != 0) {
        return null;
      }

      setState(type, 1);
    }

    dispatch();

    return null;
  }

  /**
   * Requests content once per adId, tagged with the listener's label and the ad's slot.
   */
  private void markPending(final AdEntry ad) {
    if (!pendingAds.containsKey(ad.adId)) {
      pendingAds.put(ad.adId, ad);
      manager.getFeatures().requestContent(null, 5, ad.adId,
          adListener.getLabel(), ad.slot);
    }
  }

  /**
   * Unknown adIds are ignored. The ad is marked ready before show, so if the screen has changed
   * and show does nothing, a later dispatch can show it from its queue without another download.
   */
  public final void onAdFinished(final String adId) {
    if (pendingAds.containsKey(adId)) {
      final AdEntry ad = (AdEntry) pendingAds.get(adId);
      pendingAds.remove(adId);
      ad.ready = true;
      if (ad != null) {
        show(ad, true);
      }
    }
  }

  /**
   * Returns the head without removing it; dispatch calls this only once the queue holds queueDepth
   * ads. Types outside 1 to 4 give null.
   */
  private AdEntry peekQueue(final int type) {
    switch (type) {
      case 1: {
        return (AdEntry) type1Queue.elementAt(0);

      }

      case 2: {
        return (AdEntry) type2Queue.elementAt(0);
      }

      case 3: {
        return (AdEntry) type3Queue.elementAt(0);
      }

      case 4: {
        return (AdEntry) type4Queue.elementAt(0);
      }
    }

    return null;
  }

  public final void setNetAdPercent(final int percent) {
    netAdPercent = percent;
  }

  /**
   * Clears a pause, and passing false also dispatches at once.
   */
  public final void resume(final boolean skipDispatch) {
    active = true;
    if (!skipDispatch) {
      dispatch();
    }
  }

  public final void pause() {
    active = false;
  }

  public final void enableLoading(final boolean skipDispatch) {
    loadingEnabled = true;
    if (!skipDispatch) {
      dispatch();
    }
  }

  public final void disableLoading() {
    loadingEnabled = false;
  }

  /**
   * Returns the index of the first ClipData whose getKind() is 3. It returns -1 for an empty
   * vector, no match, or any exception such as a null vector.
   */
  public static int indexOfType3(final Vector v) {
    try {
      if (v.size() > 0) {
        for (int cnt = 0; cnt < v.size(); cnt++) {
          if (v.elementAt(cnt) instanceof ClipData && ((ClipData) v.elementAt(cnt)).getKind() == 3) {
            return cnt;
          }
        }
        return -1;
      } else {
        return -1;
      }
    } catch (final Exception ex) {
      return -1;
    }
  }
}
