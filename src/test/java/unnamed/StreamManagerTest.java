/*
 * Drives StreamManager, PlayList and VideoPlayer through slice download, playback, pause, seek,
 * retry and failure, with each collaborator they look up in ServiceRegistry replaced by a dynamic
 * proxy. The proxies write into shared collections. calls holds prefixed canvas and transport
 * method names, sent holds each ParamMap handed to the transport, codes holds every listener
 * callback, and store, events and history back the keyed stores. Tests start playback with play,
 * wait for requests with request, and finish slices through done. Background threads fill the
 * lists, hence the synchronized lists and polling waits.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.BooleanSupplier;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * StreamManager, PlayList and VideoPlayer joined as the program joins them, playing through the
 * stand-in video Player. The transport, Utils, stores and player screen are recording fakes.
 */
public class StreamManagerTest {
    final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    final List<ParamMap> sent = Collections.synchronizedList(new ArrayList<>());
    final List<Object[]> codes = Collections.synchronizedList(new ArrayList<>());
    final Map<String, String> store = new HashMap<>(), events = new HashMap<>(), history = new HashMap<>();
    /**
     * Read by the file store's openInput on every call, so setting it before play sets the
     * duration each slice header declares.
     */
    long sliceMs = 300;
    StreamManager sm;
    VideoPlayer vp;

    /** A 3GPP header whose moov/mvhd (version 0, timescale 1000) gives ms milliseconds. */
    static byte[] clip(long ms) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(16); o.writeBytes("ftyp3gp4"); o.writeInt(0);
        // 8 + 8 + 20 is moov's own header plus an mvhd box of 8 + 20 bytes: version/flags,
        // creation and modification times, timescale, then duration.
        o.writeInt(8 + 8 + 20); o.writeBytes("moov");
        o.writeInt(8 + 20); o.writeBytes("mvhd"); o.writeInt(0); o.writeInt(0); o.writeInt(0);
        o.writeInt(1000); o.writeInt((int) ms);
        o.writeInt(12); o.writeBytes("mdat"); o.writeInt(0);
        return b.toByteArray();
    }

    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> c, Map<String, java.util.function.Function<Object[], Object>> impl) {
        // Dispatches by method name only, so overloads share one handler; any other method returns
        // false, 0 or 0L for those return types and null otherwise.
        return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (p, m, a) -> {
            if (impl.containsKey(m.getName())) return impl.get(m.getName()).apply(a);
            Class<?> r = m.getReturnType();
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
        });
    }

    /**
     * A Keyed view over a plain map; put and putIfAbsent return what the map returns, the previous
     * value.
     */
    static Keyed map(Map<String, String> m) {
        Map<String, java.util.function.Function<Object[], Object>> i = new HashMap<>();
        i.put("get", a -> m.get(a[0]));
        i.put("put", a -> m.put((String) a[0], (String) a[1]));
        i.put("putIfAbsent", a -> m.putIfAbsent((String) a[0], (String) a[1]));
        i.put("remove", a -> m.remove(a[0]));
        i.put("size", a -> m.size());
        return fake(Keyed.class, i);
    }

    Map<String, java.util.function.Function<Object[], Object>> recording(String prefix, List<ParamMap> into) {
        Map<String, java.util.function.Function<Object[], Object>> i = new HashMap<>();
        for (String n : new String[] {"addView", "removeView", "makeCurrent", "showLoading", "stop", "markPlaying", "revealControls", "finishClip",
                "removeItem", "queue", "resume"})
            i.put(n, a -> {
                calls.add(prefix + n);
                // Only a ParamMap first argument is kept, and removeItem is excluded so a removal
                // never shows up in sent as a new request.
                if (into != null && a != null && a[0] instanceof ParamMap && !n.equals("removeItem")) into.add((ParamMap) a[0]);
                return null;
            });
        return i;
    }

    @Before
    public void setUp() throws Exception {
        ServiceRegistry r = ServiceRegistry.getInstance();
        // Puts a new AppCore in the singleton through reflection, so each test starts from fresh
        // app state rather than the previous test's.
        Field f = AppCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, new AppCore());
        Map<String, java.util.function.Function<Object[], Object>> u = new HashMap<>();
        // Splits the first argument on commas into the Vector passed third, so lists such as
        // "10,10" come back as separate elements.
        u.put("splitInto", a -> { for (String s : ((String) a[0]).split(",")) ((Vector) a[2]).addElement(s); return true; });
        u.put("getCacheDir", a -> "cache/");
        u.put("newUniqueId", a -> "sess" + System.nanoTime());
        u.put("formatTime", a -> "0:00.0");
        u.put("supportsContentType", a -> true);
        // Timer proxies have no handlers, so every call on them does nothing.
        u.put("createTimer", a -> fake(RetryScheduler.class, new HashMap<>()));
        u.put("createRecord", a -> map(history));
        Map<String, java.util.function.Function<Object[], Object>> fs = new HashMap<>();
        fs.put("getMimeType", a -> "video/3gpp");
        // A new stream per call, built from the current sliceMs.
        fs.put("openInput", a -> { try { return new ByteArrayInputStream(clip(sliceMs)); } catch (Exception e) { throw new RuntimeException(e); } });
        FileStore files = fake(FileStore.class, fs);
        u.put("createFileStore", a -> files);
        r.register("UtilsIntf.class.getName()", fake(Utils.class, u));
        // Base of every slice path: requests below start with it, followed by stream id, bitrate
        // and 1-based slice number.
        store.put("server", "http://127.0.0.1:8080/clips/");
        r.register("PersistHashIntf", map(store));
        r.register("event-history", map(events));
        r.register("PropertiesIntf", fake(ProfileInfo.class, new HashMap<>()));
        r.register("PingIntf", fake(EventReporter.class, new HashMap<>()));
        r.register("MinezoPlayerScreenIntf", fake(CanvasHolder.class, recording("canvas.", null)));
        Map<String, java.util.function.Function<Object[], Object>> t = recording("transport.", sent);
        DirectControl[] transport = new DirectControl[1];
        // The array lets the create handler return the proxy that is built only on the next line.
        t.put("create", a -> transport[0]);
        transport[0] = fake(DirectControl.class, t);
        r.register(DirectControl.directKey, transport[0]);
        new RequestQueue().register();
        new PlayList().register();
        vp = new VideoPlayer();
        vp.reset();
        StreamInfo source = new StreamInfo();
        for (String b : new String[] {"40", "60", "100"}) source.bitrates.addElement(b);
        SessionManager.getInstance().setCurrent(source);
        sm = new StreamManager();
        sm.initialize();
        // Keeps every status with its data in arrival order, so tests can check both which codes
        // came and their order.
        sm.setListener((status, data) -> codes.add(new Object[] {status, data}));
    }

    @AfterClass
    public static void dropApp() throws Exception {
        // Clears the singleton once the class is done, so no AppCore from these tests stays
        // reachable for later classes in the same JVM.
        Field f = AppCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    static void await(String what, BooleanSupplier cond) {
        assertTrue("timed out waiting for " + what, Headless.waitFor(cond, 30000));
    }

    ParamMap request(int n) {
        // n is zero-based, so request(1) waits until two requests have been recorded.
        await("request " + n, () -> sent.size() > n);
        return sent.get(n);
    }

    boolean got(int code) {
        // Iterating a synchronized list needs its lock held, and stream() does not take it.
        synchronized (codes) { return codes.stream().anyMatch(c -> (Integer) c[0] == code); }
    }

    ClipData play(String durs, int offset) {
        ClipData c = new ClipData();
        c.put("id", "c1"); c.put("stream", "c1"); c.put("durs", durs);
        sm.enqueue(c, offset);
        sm.startNextRequest();
        return c;
    }

    void done(ParamMap d, long elapsedMs) {
        d.put("slicelen", new Integer(102400));
        d.put("http.filelen", "102400");
        // start-time is set back by elapsedMs, so the slice appears to have taken that long; 0
        // makes it look instant.
        d.put("start-time", "" + (System.currentTimeMillis() - elapsedMs));
        sm.onEvent(5, d, null);
    }

    Player player() {
        return VideoPlayer.getPlayer(vp);
    }

    @Test
    public void slicesPlayThroughToTheEndAtTheMeasuredBitrateAndReportCompletion() {
        sliceMs = 1200; // one progress tick per slice
        play("10,10", 0);
        ParamMap first = request(0);
        // With no bandwidth measured yet, the first slice uses bitrate 60.
        assertEquals("http://127.0.0.1:8080/clips/c1/60/1.3gp", first.get("FdloadIntf.path"));
        assertTrue(calls.containsAll(Arrays.asList("canvas.addView", "canvas.makeCurrent", "canvas.showLoading")));
        done(first, 4000); // 102400 bytes in 4 s: 204 kbit/s
        ParamMap second = request(1);
        // After the measured transfer the second slice moves up to 100, the highest of the three.
        assertEquals("http://127.0.0.1:8080/clips/c1/100/2.3gp", second.get("FdloadIntf.path"));
        await("first slice playing", () -> calls.contains("canvas.markPlaying"));
        done(second, 4000);
        await("completion", () -> got(13));
        int one = -1, thirteen = -1;
        for (int i = 0; i < codes.size(); i++) {
            int c = (Integer) codes.get(i)[0];
            if (c == 1 && one < 0) one = i;
            if (c == 13) thirteen = i;
        }
        // one holds the first code 1 and thirteen the last code 13, so this checks that 1 arrived
        // before completion.
        assertTrue("1 before 13", one >= 0 && one < thirteen);
        assertTrue(events.values().stream().anyMatch(v -> v.contains("/play_event/pcomp/")));
        assertNull("completion clears the resume position", history.get("c1"));
    }

    @Test
    public void pauseResumeVolumeAndLeavingStopPlayerAndTransfers() throws Exception {
        sliceMs = 60000;
        play("60,60", 0);
        // Elapsed 0 makes the transfer look instant, and with 60000 ms in the header the slice
        // keeps playing through the test.
        done(request(0), 0);
        // Pausing only after a progress event ensures playback has begun.
        await("progress", () -> events.values().stream().anyMatch(v -> v.contains("/play_event/pprog/")));
        sm.onPause(); // PlayerCanvas "pause"
        assertEquals(Player.PREFETCHED, player().getState());
        long t = player().getMediaTime();
        Thread.sleep(100);
        // An unchanged media time over 100 ms shows the player is halted, not just reporting a
        // state.
        assertEquals(t, player().getMediaTime());
        sm.onResume(); // "resume"
        assertEquals(Player.STARTED, player().getState());
        VolumeControl vc = (VolumeControl) player().getControl("VolumeControl");
        vc.setLevel(45);
        // One step up from level 45 gives 60, and the control reports the same level.
        assertEquals(60, vp.volumeUp());
        assertEquals(60, vc.getLevel());
        // Cleared so the assertions below see only what onBack causes.
        sent.clear();
        calls.clear();
        sm.onBack(); // "back"
        assertNull(player());
        assertTrue(calls.contains("transport.removeItem"));
        assertTrue(got(2));
        assertTrue(events.values().stream().anyMatch(v -> v.contains("/play_event/pstop/")));
    }

    @Test
    public void seekRestartsInTheSliceHoldingTheNewPosition() {
        ClipData c = play("30,30,30", 0);
        request(0);
        // 65 lies in the third slice (30 + 30 = 60 ≤ 65 < 90), so the restarted request asks for
        // 3.3gp with slicetm 60, that slice's start.
        sm.insertAt(0, c, 65); // PlayerCanvas RefreshTask after a seek
        sm.restart();
        ParamMap d = request(1);
        assertEquals("http://127.0.0.1:8080/clips/c1/60/3.3gp", d.get("FdloadIntf.path"));
        assertEquals("60", d.get("slicetm"));
        sm.clearRequests();
        // 91 is past the 90 total of the three slices.
        sm.enqueue(c, 91); // past the end: nothing to stream
        try { sm.startNextRequest(); fail(); } catch (Exception expected) { }
    }

    @Test
    public void failedTransfersAreRetriedFromWhereTheyStoppedOrEndWithAMessage() {
        play("10", 0);
        ParamMap d = request(0);
        // retry hands the transport a new request and returns it; assertSame shows the second
        // request sent is that object.
        ParamMap retry = sm.retry(d);
        ParamMap again = request(1);
        assertSame(retry, again);
        assertEquals("sretry", again.get("cmd"));
        assertEquals("1", again.get("nretries"));
        assertTrue(calls.contains("transport.resume"));
        ParamMap bad = d.copy();
        // A retry count that is not a number makes retry end in code 2 with the message checked
        // below, instead of another request.
        bad.put("nretries", "x");
        sm.retry(bad);
        await("failure", () -> got(2));
        assertEquals("Failed to retry", ((ParamMap) codes.get(codes.size() - 1)[1]).get("msg"));
        // Emptied so the next got(2) can only come from the error event.
        codes.clear();
        sm.onEvent(7, request(0), new TransferException("HTTP 404"));
        assertTrue("a refused slice stops playback", got(2));
    }

    @Test
    public void aNextSliceThatCannotBeQueuedIsReported() {
        play("10,10", 0);
        ParamMap first = request(0);
        Map<String, java.util.function.Function<Object[], Object>> t = recording("transport.", sent);
        t.put("queue", a -> { throw new IllegalStateException("no thread left"); });
        DirectControl[] refusing = new DirectControl[1];
        t.put("create", a -> refusing[0]);
        refusing[0] = fake(DirectControl.class, t);
        // Swaps the transport after the first request, so code 8 appears only if the manager
        // fetches the transport again for the next slice and its queue throws.
        ServiceRegistry.getInstance().register(DirectControl.directKey, refusing[0]);
        done(first, 4000);
        assertTrue(got(8));
    }

    @Test
    public void bitrateRulesFollowBandwidthProfileAndInit() {
        StreamInfo s = new StreamInfo();
        for (String b : new String[] {"40", "60", "100"}) s.bitrates.addElement(b);
        // With bitrates 40, 60 and 100, bandwidth 99 picks 60 and bandwidth 10 picks 40.
        assertEquals("60", s.pickBitrate(99, null));
        assertEquals("40", s.pickBitrate(10, null));
        // Limited to 40 and 100, bandwidth 99 now gets 40 because 60 is no longer offered;
        // startBitrate agrees.
        s.setProfileIds("40,100");
        assertEquals("40", s.pickBitrate(99, null));
        assertEquals("40", s.startBitrate(99, null));
        // init overrides the bandwidth: startBitrate(10) returns 100.
        s.init = "100";
        assertEquals("100", s.startBitrate(10, null));
        DurationTracker d = new DurationTracker(sm);
        Hashtable<String, String> clip = new Hashtable<>();
        clip.put("durs", "10,x,7");
        // "x" still counts as a slice (count 3) but adds nothing to the length (10 + 7 = 17), so
        // slice 2 starts at 10 + 0.
        d.load(clip);
        assertEquals(3, d.count);
        assertEquals(17, d.mediaLength);
        assertEquals(10, d.sliceOffset(2));
    }

    @Test
    public void standInPlayerTakesItsDurationFromMvhd() throws Exception {
        // getDuration is in microseconds, so the 2500 ms in mvhd reads back as 2500000.
        Player p = Manager.createPlayer(new ByteArrayInputStream(clip(2500)), "video/3gpp");
        p.realize();
        assertEquals(2500000L, p.getDuration());
        // A stream holding only a free box has no mvhd, so the duration is 0.
        p = Manager.createPlayer(new ByteArrayInputStream(new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e'}), "video/mp4");
        p.realize();
        assertEquals(0L, p.getDuration());
    }
}
