/*
 * Starts the app against a StandIn serving stubs/content, then walks it with raw key codes while
 * polling screens and private fields through reflection. launch rebuilds the app by clearing its
 * static singletons and, when fresh, wiping the record stores as for a new install.
 * PlaybackFlowTest reuses launch and field. Tests depend on name order: later ones continue from
 * the screen and stored data earlier ones left, and g restarts without wiping to check
 * persistence. h starts two more programs, one against a blocked server and one against none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.minezo.client.MinezoMIDlet8;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.stream.Stream;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import standin.StandIn;

/**
 * The program's jobs from AppCore.initialize against the stand-in server (stubs/content) on a free
 * port, headless. The browsing tests run in order on one started program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    // MicroEmulator raw keys: FIRE, DOWN, RIGHT, right soft key (Back).
    private static final int FIRE = -5, DOWN = -2, RIGHT = -4, BACK = -7;
    private static StandIn server;
    private static File logDir;

    @BeforeClass
    public static void startServer() throws Exception {
        logDir = Files.createTempDirectory("standin-log").toFile();
        server = new StandIn(0, new File("stubs/content"), logDir);
        launch(server.port(), true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A fresh program (statics dropped); fresh also drops the record stores, as a new install. */
    static AppCore launch(int port, boolean fresh) throws Exception {
        // Static singletons are nulled so initialize creates new ones instead of reusing the last
        // run's.
        for (Object[] f : new Object[][] {{AppCore.class, "instance"}, {CoreManager.class, "single"},
                {ServiceRegistry.class, "instance"}, {DataLoader.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        if (fresh) {
            Headless.clearRecordStores();
            PersistentHash store = new PersistentHash();
            store.setNamespace("jigseehash");
            store.put("firstcontact", "http://127.0.0.1:" + port + "/");
            // Marks the loader initialized, then drops the instance so AppCore.initialize gets a
            // new one.
            DataLoader.getInstance(null).setInitialized(true);
            setStatic(DataLoader.class, "instance", null);
        }
        // The UUID request goes to the same port.
        Headless.PROPS.setProperty("Uuid-Url", "http://127.0.0.1:" + port + "/api/uuid");
        return AppCore.initialize(Headless.newMidlet(MinezoMIDlet8.class));
    }

    static void setStatic(Class<?> c, String name, Object v) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static Object field(Object o, String name) throws Exception {
        // Walks up the class chain, so fields declared in a superclass are found too.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) { }
        }
        throw new NoSuchFieldException(name);
    }

    static boolean shows(String text) {
        return Headless.waitFor(() -> {
            // A RuntimeException while reading the text counts as not yet shown.
            try { return Headless.text().contains(text); } catch (RuntimeException e) { return false; }
        }, 30000);
    }

    @Test
    public void a_startupSyncReachesHomeWithTheContentsTiles() throws Exception {
        AppCore app = AppCore.getInstance();
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() == app.getHomeScreen(), 30000));
        // The splash got to 80 percent or more.
        assertTrue((Integer) field(field(app, "splash"), "progress") >= 80);
        Thread splashThread = (Thread) field(field(app, "splash"), "loaderThread"); // ends once the splash is done
        // Null means the loader thread is already gone.
        assertTrue(splashThread == null || Headless.waitFor(() -> !splashThread.isAlive(), 30000));
        FramedImage[] tiles = (FramedImage[]) field(app.getHomeScreen(), "tiles");
        // There are five home tiles, and the first is captioned with the first clip's title.
        assertEquals(5, tiles.length);
        assertEquals("Morning news", tiles[0].getCaption());
        PersistHash store = (PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");
        assertNotNull(store.get("uuid"));
        assertEquals("http://127.0.0.1:" + server.port() + "/cdn/channels/", store.get("cdn.local.channels"));
    }

    @Test
    public void b_thumbnailsReplaceThePlaceholders() throws Exception {
        HomeScreen home = AppCore.getInstance().getHomeScreen();
        assertTrue(Headless.waitFor(() -> {
            // Passes once the map of tiles keyed by thumbnail URL has emptied.
            try { return ((Hashtable) field(home, "tilesByUrl")).isEmpty(); } catch (Exception e) { return false; }
        }, 30000));
    }

    @Test
    public void c_channelsAndExtrasTabsListTheirChannels() throws Exception {
        // Each RIGHT moves to the next tab: first channels, then the channel list.
        Headless.key(RIGHT);
        assertTrue(UIManager.getCurrentScreen() instanceof ChannelsScreen);
        assertTrue(shows("News"));
        assertTrue(shows("Sports"));
        Headless.key(RIGHT);
        assertTrue(UIManager.getCurrentScreen() instanceof ChannelListScreen);
        assertTrue(shows("Sports"));
        // an id ending in .xml, with no folder, is requested as given
        ParamMap req = (ParamMap) AppCore.getInstance().getServerClient().requestChannel("news.xml", null, true, null);
        assertTrue(((String) req.get("remoteurl")).endsWith("/news.xml"));
    }

    @Test
    public void d_channelPagesNextAndBackThroughTheHistory() {
        // Re-shows the channels screen before FIRE opens its entry, News.
        AppCore.getInstance().selectChannelsScreen().onShow();
        Headless.key(FIRE); // News
        ChannelMenu menu = AppCore.getInstance().getChannelMenu();
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() == menu && !menu.isLoading(), 30000));
        assertTrue(shows("Morning news"));
        // Two DOWNs reach the Next > entry.
        Headless.key(DOWN);
        Headless.key(DOWN);
        Headless.key(FIRE); // Next >
        // a page counts as loaded once the menu leaves its loading state, which holds off Back
        assertTrue(Headless.waitFor(() -> !menu.isLoading(), 30000) && shows("Goals of the week"));
        assertFalse(Headless.text().contains("Morning news"));
        // BACK returns to the previous page, then to the channels screen.
        Headless.key(BACK);
        assertTrue(Headless.waitFor(() -> !menu.isLoading(), 30000) && shows("Morning news"));
        Headless.key(BACK);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof ChannelsScreen, 30000));
    }

    @Test
    public void e_aClipOpensVideoInfoWithTitleDurationAndSynopsis() {
        AppCore.getInstance().selectHomeScreen().onShow();
        Headless.key(FIRE);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof VideoInfo, 30000));
        String text = Headless.text();
        assertTrue(text, text.contains("Morning news") && text.contains("Duration") && text.contains("First test clip"));
        Headless.key(BACK);
    }

    @Test
    public void f_acknowledgedEventsLeaveTheHistoryAfterAPing() throws Exception {
        Hashtable data = new Hashtable();
        data.put("k1", "v1");
        // Sends event type 3 with one pair. The history empties once the ping is acknowledged, and
        // a log in logDir then holds user_event.
        AppCore.getInstance().getUserSettings().send(3, data, true);
        PersistHash history = (PersistHash) ServiceRegistry.getInstance().lookup("event-history");
        assertTrue(Headless.waitFor(() -> history.size() == 0, 30000));
        try (Stream<Path> logs = Files.list(logDir.toPath())) {
            assertTrue(logs.anyMatch(p -> {
                try { return new String(Files.readAllBytes(p)).contains("user_event"); } catch (Exception e) { return false; }
            }));
        }
    }

    @Test
    public void g_termsAndVolumeSurviveARestart() throws Exception {
        // Steps are set to 6 before a restart that does not wipe the stores.
        AppCore.getInstance().getDataLoader().setSteps(6);
        AppCore app = launch(server.port(), false);
        assertTrue(app.getDataLoader().isTermsAccepted());
        assertEquals(6, app.getDataLoader().getSteps());
    }

    @Test
    public void h_blockedVersionAndSilentServerStopOnTheSplash() throws Exception {
        File blocked = Files.createTempDirectory("blocked").toFile();
        Path src = new File("stubs/content").toPath();
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // Files.walk lists a folder before its contents, so each folder is copied as an
                // empty folder before its files.
                if (!p.equals(src)) Files.copy(p, blocked.toPath().resolve(src.relativize(p).toString()));
            }
        }
        // The appended blockedvers line lists the versions the server turns away.
        Files.write(new File(blocked, "settings.txt").toPath(), "\nblockedvers=0.9.0 1.0.0\n".getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        StandIn old = new StandIn(0, blocked, logDir);
        try {
            launch(old.port(), true);
            assertTrue(shows("no longer supported"));
        } finally {
            old.stop();
        }
        // old is stopped, so this launch finds nothing listening on its port.
        launch(old.port(), true); // nothing listens there now
        assertTrue(shows("Unable to contact server"));
    }
}
