package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.StandIn;

/**
 * The playback jobs through AppCore, VideoInfo and PlayerCanvas against the stand-in server,
 * which is reached through a front on a free port of 127.0.0.1 that can hold, cut or refuse slice
 * replies. One app per JVM, so the steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaybackFlowTest {
    /**
     * Raw key codes passed to Headless.key.
     */
    static final int SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static StandIn standIn;
    static HttpServer front;
    /** Sees each slice request first; true when it answered the request itself. */
    static volatile Predicate<HttpExchange> gate;
    /**
     * Each clip request is logged as path, space, Range. Handler threads append while tests read,
     * so scans lock the list.
     */
    static final List<String> slices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds clip1's third slice from test a until test d. It is counted down again at class end so
     * no handler stays blocked.
     */
    static CountDownLatch held = new CountDownLatch(1);
    /**
     * When leave last pressed back, used to space the presses.
     */
    static long leftAt;
    /**
     * Deleted at start so pings from an earlier run do not count.
     */
    static final File pings = new File("target/playback-standin/ping.log");

    @BeforeClass
    public static void start() throws Exception {
        pings.delete();
        standIn = new StandIn(0, new File("stubs/content"), pings.getParentFile());
        front = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One thread per exchange, so a reply held by the gate does not stall other requests.
        front.setExecutor(Executors.newCachedThreadPool());
        front.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().startsWith("/cdn/clips/")) {
                slices.add(ex.getRequestURI().getPath() + " " + ex.getRequestHeaders().getFirst("Range"));
                Predicate<HttpExchange> g = gate;
                if (g != null && g.test(ex)) return;
            }
            standIn.handle(ex);
        });
        front.start();
        // fresh = true clears the record stores and points first contact at the front's port.
        StartupTest.launch(front.getAddress().getPort(), true);
        assertTrue("home not shown", Headless.waitFor(() -> home(), 30000));
    }

    @AfterClass
    public static void stop() {
        held.countDown();
        front.stop(0);
        standIn.stop();
    }

    static boolean home() {
        Headless.sync();
        return UIManager.getCurrentScreen() instanceof HomeScreen && Headless.current() == UIManager.getCanvas();
    }

    /** Sends the reply body up to `cut` bytes, then waits for `go` (null: the connection drops). */
    static boolean cut(HttpExchange ex, int cut, CountDownLatch go) {
        OutputStream raw = ex.getResponseBody();
        ex.setStreams(null, new FilterOutputStream(raw) {
            int sent;
            public void write(byte[] b, int off, int len) throws IOException {
                // The part of this write still under the cut. For example, with cut 30000, 24576
                // already sent and an 8192-byte write, 5424 bytes go through.
                int now = Math.max(0, Math.min(len, cut - sent));
                raw.write(b, off, now);
                sent += now;
                // The rest waits on go. With no latch, the write fails and the reply is broken
                // off.
                if (now < len) {
                    raw.flush();
                    if (go == null) throw new IOException("cut");
                    try { go.await(); } catch (InterruptedException e) { throw new IOException(e); }
                    raw.write(b, off + now, len - now);
                    sent += len - now;
                }
            }
        });
        return false;
    }

    /** From home: the VideoInfo of the entry with this title, then Play. */
    static void play(String title) {
        assertTrue("home not back", Headless.waitFor(() -> home(), 30000));
        Vector items = AppCore.getInstance().getPreviousContent().getItems();
        int index = 0;
        while (!title.equals(((Hashtable) items.elementAt(index)).get("title"))) index++;
        // Moves focus one key at a time from its current index to the entry.
        for (int i = ((ItemListScreen) UIManager.getCurrentScreen()).getFocusIndex(); i != index; i += i < index ? 1 : -1)
            Headless.key(i < index ? DOWN : UP);
        // The first FIRE opens VideoInfo and the second starts playback.
        Headless.key(FIRE);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof VideoInfo, 30000));
        assertTrue(Headless.text().contains(title));
        Headless.key(FIRE);
    }

    static void fromStartIfAsked() {
        // Either a resume prompt or the player may come first, depending on whether a position is
        // stored.
        Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof ResumePrompt || Headless.current() instanceof PlayerCanvas, 30000);
        if (UIManager.getCurrentScreen() instanceof ResumePrompt) {
            Headless.key(DOWN); // "Play from start"
            Headless.key(FIRE);
        }
    }

    static PlayerCanvas canvas() {
        assertTrue("player not shown", Headless.waitFor(() -> Headless.current() instanceof PlayerCanvas, 30000));
        return (PlayerCanvas) Headless.current();
    }

    static VideoPlayer videoPlayer() {
        return (VideoPlayer) ServiceRegistry.getInstance().lookup("MinezoPlayerIntf");
    }

    static Player player() {
        return VideoPlayer.getPlayer(videoPlayer());
    }

    static StreamManager session() {
        return (StreamManager) ServiceRegistry.getInstance().lookup("StreamAppIntf");
    }

    /** The second the player screen shows: the slice's offset plus its media time. */
    static int shown() {
        // duroffset and mediatime are strings in the player's metadata. For example, an offset of
        // 40 with media time 3 shows second 43; the result is -1 until duroffset is set.
        ParamMap m = videoPlayer().getMetadata();
        if (m == null || m.get("duroffset") == null) return -1;
        String t = (String) m.get("mediatime"); // "null" until the slice's first second
        return Integer.parseInt((String) m.get("duroffset")) + (t == null || t.equals("null") ? 0 : Integer.parseInt(t));
    }

    static boolean mediaReady() {
        // A private field read by reflection. Any failure, including no player, counts as not
        // ready.
        try { return (Boolean) StartupTest.field(canvas(), "mediaReady"); } catch (Exception e) { return false; }
    }

    static void keyOnPlayer(int key) {
        Headless.paint(); // the screen reads position and clip when it draws
        Headless.key(javax.microedition.lcdui.Canvas.KEY_NUM0); // no action: shows the controls, so the next key acts
        Headless.key(key);
    }

    static void leave() throws Exception {
        // Sleeps until 10.5 s after the last leave; the extra half-second is margin over the 10 s.
        Thread.sleep(Math.max(0, leftAt + 10500 - System.currentTimeMillis())); // the back key is taken once per 10 s
        keyOnPlayer(SOFT2);
        leftAt = System.currentTimeMillis();
        assertTrue("player not left: " + UIManager.getCurrentScreen() + " " + Headless.current(), Headless.waitFor(() -> home(), 30000));
    }

    static boolean requested(int from, String part) {
        synchronized (slices) {
            // Looks only at requests logged from index from on.
            return slices.subList(from, slices.size()).stream().anyMatch(s -> s.contains(part));
        }
    }

    /** A play event, still queued in the event history or already pinged to the server. */
    static boolean event(String type, String clip) {
        String e = "/play_event/" + type + "/play_clipid/" + clip + "/";
        try {
            // A missing ping log is not an error, and the history is checked next.
            if (new String(java.nio.file.Files.readAllBytes(pings.toPath())).contains(e)) return true;
        } catch (IOException none) { }
        PersistHash h = (PersistHash) ServiceRegistry.getInstance().lookup("event-history");
        // Any stored history value containing the event path counts.
        for (Enumeration k = h.keys(); k.hasMoreElements(); ) {
            String v = h.get((String) k.nextElement());
            if (v != null && v.contains(e)) return true;
        }
        return false;
    }

    @Test
    public void a_playShowsLoadingPercentThenTimeAdvances() {
        CountDownLatch first = new CountDownLatch(1);
        // clip1's first slice stops at 30000 bytes until first is released, which keeps the
        // loading percentage on screen. The third slice stops at 1000 bytes until held is released
        // in test d, so it is still under way then.
        gate = ex -> ex.getRequestURI().getPath().matches(".*/clip1/\\d+/1\\.3gp") ? cut(ex, 30000, first)
                : ex.getRequestURI().getPath().matches(".*/clip1/\\d+/3\\.3gp") && cut(ex, 1000, held);
        play("Morning news");
        canvas();
        assertTrue("no loading percentage", Headless.waitFor(() -> Headless.text().matches("(?s).*\\d+%.*"), 30000));
        assertTrue("not the read chunk: " + slices.get(0), slices.get(0).endsWith(" bytes=0-51199")); // mobile data's http_rdchunk
        first.countDown();
        // Once the first slice is let through, playback reaches second 1 and then gains two more.
        assertTrue(Headless.waitFor(() -> shown() >= 1, 30000));
        int t = shown();
        assertTrue("time stands still", Headless.waitFor(() -> shown() >= t + 2, 30000));
        // A progress event for clip1 was queued or pinged.
        assertTrue(event("pprog", "clip1"));
    }

    @Test
    public void b_pauseAndResume() throws Exception {
        // FIRE toggles pause. While paused the player is PREFETCHED and the shown second stays
        // fixed over 1.5 s.
        keyOnPlayer(FIRE);
        assertEquals(Player.PREFETCHED, player().getState());
        int t = shown();
        Thread.sleep(1500);
        assertEquals(t, shown());
        keyOnPlayer(FIRE);
        assertEquals(Player.STARTED, player().getState());
        assertTrue(Headless.waitFor(() -> shown() > t, 30000));
    }

    @Test
    public void c_volumeSliderChangesLevelAndKeepsIt() {
        VolumeControl vc = (VolumeControl) player().getControl("VolumeControl");
        int before = vc.getLevel();
        keyOnPlayer(UP); // opens the slider
        Headless.key(UP);
        // One step up raises the level by 15.
        assertEquals(before + 15, vc.getLevel());
        DataLoader prefs = DataLoader.getInstance(null);
        // Reloads the stored preferences, which keep the level as steps of 15.
        prefs.restore();
        assertEquals((before + 15) / 15, prefs.getSteps());
        Headless.key(FIRE); // closes the slider
    }

    @Test
    public void d_leavingStopsTransfers() throws Exception {
        // By second 12 the third slice's request is running and held at 1000 bytes, so the
        // download percentage is 0 or more.
        assertTrue(Headless.waitFor(() -> shown() >= 12, 60000));
        assertTrue("third slice not under way", Headless.waitFor(() -> session().getDownloadPercent() >= 0, 30000));
        leave();
        // Leaving drops the player, ends streaming, resets the percentage to -1 and records a stop
        // event.
        assertNull(player());
        assertFalse(session().isStreaming());
        assertEquals(-1, session().getDownloadPercent());
        assertTrue(event("pstop", "clip1"));
        // Frees the held reply and clears the gate for the tests that follow.
        held.countDown();
        gate = null;
    }

    @Test
    public void e_playAgainOffersResume() {
        // The position stored when test d left the player, past 10 s.
        int stored = CoreManager.getStreamStatus(clip("clip1"));
        assertTrue("stored " + stored, stored > 10);
        play("Morning news");
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof ResumePrompt, 30000));
        assertTrue(Headless.text().contains("Resume"));
        int before = slices.size();
        // FIRE takes the prompt's first option, Resume, so the first new request is for the second
        // slice.
        Headless.key(FIRE);
        canvas();
        assertTrue(Headless.waitFor(() -> slices.size() > before, 30000));
        assertTrue("not resumed in the second slice", slices.get(before).contains("/2.3gp"));
        assertTrue(Headless.waitFor(() -> shown() >= 10, 30000));
    }

    static ClipData clip(String id) {
        // A clip holding only its id, enough as the key for the stored position.
        ClipData c = new ClipData();
        c.put("id", id);
        return c;
    }

    @Test
    public void f_seekOneMinuteForwardThenBack() throws Exception {
        leave();
        play("Long match"); // 40 s + 40 s
        fromStartIfAsked();
        canvas();
        assertTrue(Headless.waitFor(() -> shown() >= 2, 30000));
        int before = slices.size();
        keyOnPlayer(RIGHT); // forward to 1:01: the stream restarts with the slice holding it (0:40)
        // the player takes the next seek once the restarted slice plays
        assertTrue("no restart in the second slice", Headless.waitFor(() -> shown() >= 40 && requested(before, "/2.3gp") && mediaReady(), 30000));
        int mid = slices.size();
        keyOnPlayer(LEFT); // back a minute to 0:01, in the first slice
        // Going back one minute to 0:01 lands in the first slice, so there is a fresh /1.3gp
        // request and a time under 20 s.
        assertTrue("no restart in the first slice", Headless.waitFor(() -> shown() >= 1 && shown() < 20 && requested(mid, "/1.3gp"), 30000));
    }

    @Test
    public void g_severalSlicesPlayThroughToTheEnd() throws Exception {
        leave();
        play("Weather"); // 8 s + 6 s
        canvas();
        // Second 9 is past the first 8 s slice.
        assertTrue("did not reach the second slice", Headless.waitFor(() -> shown() >= 9, 60000));
        assertTrue("no completion", Headless.waitFor(() -> event("pcomp", "clip2"), 30000));
        // Completion clears the stored position to 0.
        assertEquals(0, CoreManager.getStreamStatus(clip("clip2")));
    }

    @Test
    public void h_failedTransferIsRetriedFromWhereItStopped() throws Exception {
        leave();
        int before = slices.size();
        int[] tries = {0};
        // Only clip1's second slice is interfered with, and only on the first two tries.
        gate = ex -> {
            if (!ex.getRequestURI().getPath().matches(".*/clip1/\\d+/2\\.3gp")) return false;
            switch (tries[0]++) {
                case 0: return cut(ex, 20000, null); // dropped mid-reply: the transfer asks for the rest
                case 1: ex.close(); return true; // dropped before the reply: the stream is retried
                default: return false;
            }
        };
        play("Morning news");
        fromStartIfAsked();
        canvas();
        assertTrue("not fetched again from the cut", Headless.waitFor(() -> tries[0] >= 3, 30000));
        synchronized (slices) {
            // Both the retried transfer and the retried stream ask from byte 20000, where the
            // first reply broke off.
            assertEquals(2, slices.subList(before, slices.size()).stream().filter(s -> s.contains("/2.3gp bytes=20000-")).count());
        }
        assertTrue("second slice not played", Headless.waitFor(() -> shown() >= 11, 60000));
        gate = null;
    }

    @Test
    public void i_streamThatCannotBeHadEndsWithAMessage() throws Exception {
        leave();
        gate = ex -> {
            // Every slice request gets a 404 with no body.
            try { ex.sendResponseHeaders(404, -1); } catch (IOException e) { }
            ex.close();
            return true;
        };
        play("Weather");
        fromStartIfAsked(); // leaving after the end stored the end
        assertTrue("no message", Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof AlertScreen
                && Headless.current() == UIManager.getCanvas(), 30000));
        // The message names the status.
        assertTrue(Headless.text().contains("404"));
        // SOFT2 dismisses the alert and returns home.
        Headless.key(SOFT2);
        assertTrue(Headless.waitFor(() -> home(), 30000));
        gate = null;
    }
}
