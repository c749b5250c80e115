package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import standin.StandIn;

/**
 * The ad jobs from AppCore.initialize against the stand-in server, each on a copy of stubs/content
 * whose ad a1 is put in a given slot (or removed) and whose settings get extra lines.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdsTest {
    // MicroEmulator raw keys: FIRE, UP, RIGHT, left soft key, right soft key.
    private static final int FIRE = -5, UP = -1, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;
    private StandIn server;

    /** A fresh program and ad scheduler; the stand-in's ad a1 in `slot` (null: none), extra settings. */
    private void start(String settings, String slot) throws Exception {
        // A fresh temp folder on every call, so no test sees the settings or ad file written by an
        // earlier one.
        File dir = Files.createTempDirectory("ads").toFile();
        Path src = new File("stubs/content").toPath();
        try (Stream<Path> all = Files.walk(src)) {
            // Files.walk lists the root first, which is skipped, and lists each folder before its
            // contents, so Files.copy makes each folder before files are copied into it.
            for (Path p : (Iterable<Path>) all::iterator) {
                if (!p.equals(src)) Files.copy(p, dir.toPath().resolve(src.relativize(p).toString()));
            }
        }
        // APPEND without CREATE fails if the stubs have no settings.txt; i.ad.slots=0 is written
        // ahead of the test's own lines, so a test's i.ad.slots line comes later in the file.
        Files.write(new File(dir, "settings.txt").toPath(), ("\ni.ad.slots=0\n" + settings).getBytes(), StandardOpenOption.APPEND);
        File ad = new File(dir, "ads/a1.properties");
        // A null slot deletes the ad; otherwise a1 is rewritten with only the slot and url=/,
        // which the click test expects back as the redirect target.
        if (slot == null) ad.delete();
        else Files.write(ad.toPath(), ("slot=" + slot + "\nurl=/\n").getBytes());
        server = new StandIn(0, dir, dir);
        // These Headless statics outlive a test, so they are cleared before launch; otherwise an
        // earlier click or exit could satisfy this test's waits.
        Headless.lastPlatformRequest = null;
        Headless.destroyed = false;
        AdScheduler ads = new AdScheduler();
        // The new scheduler must be the singleton before launch so the app uses it rather than one
        // left by an earlier test.
        StartupTest.setStatic(AdScheduler.class, "instance", ads);
        AppCore app = StartupTest.launch(server.port(), true);
        // Set after launch, because the AppCore only exists once launch has returned.
        java.lang.reflect.Field f = AdScheduler.class.getDeclaredField("manager");
        f.setAccessible(true);
        f.set(ads, app); // the scheduler keeps the AppCore it was built with
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Polls the current screen until it is an instance of screen; false once ms has passed.
     */
    private static boolean showing(Class<?> screen, long ms) {
        return Headless.waitFor(() -> screen.isInstance(UIManager.getCurrentScreen()), ms);
    }

    /** Every image the current screen draws. */
    private static List<Image> images() {
        // Fails with ClassCastException if the current Displayable is not a Canvas.
        Canvas c = (Canvas) Headless.current();
        List<Image> out = new ArrayList<>();
        J2SEMutableImage img = new J2SEMutableImage(c.getWidth(), c.getHeight());
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) ((java.awt.image.BufferedImage) img.getImage()).getGraphics();
        g2.setClip(0, 0, c.getWidth(), c.getHeight());
        // Each drawImage is recorded in draw order, repeats included, and still drawn, so the
        // screen paints as it normally would.
        UIManager.getCurrentScreen().paint(new J2SEDisplayGraphics(g2, img) {
            public void drawImage(Image i, int x, int y, int a) {
                out.add(i);
                super.drawImage(i, x, y, a);
            }
        });
        return out;
    }

    @Test
    public void a_theListsShowTheAdsBannerWithTheAdMarkAtItsSlotAndItsClickRedirects() throws Exception {
        // ad.slots=1 and slot 1 put the banner in the lists, which the test then finds at item 0.
        start("ad.slots=1\n", "1");
        assertTrue(showing(HomeScreen.class, 30000));
        HomeScreen home = AppCore.getInstance().getHomeScreen();
        // attach has ended once it has moved the focus on past the inserted banner
        assertTrue(Headless.waitFor(() -> home.getItem(0) instanceof BannerItem && home.getFocusIndex() == 1, 30000));
        // The banner has loaded its image once its field no longer holds the large loading
        // placeholder.
        assertNotEquals(ImageLoader.getLargeLoadingImage(), StartupTest.field(home.getItem(0), "image"));
        assertTrue(images().contains(ImageLoader.getAdMarkImage()));

        Object banner = home.getItem(0);
        // Focus sits on item 1 after the banner is attached; UP moves it to the banner and FIRE
        // opens the ad.
        Headless.key(UP);
        Headless.key(FIRE);
        assertTrue(Headless.waitFor(() -> Headless.lastPlatformRequest != null, 30000));
        String click = Headless.lastPlatformRequest;
        assertTrue(click, click.startsWith("http://127.0.0.1:" + server.port() + "/api/mobiapp/adredir?lurl="));
        HttpURLConnection c = (HttpURLConnection) new URL(click).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals("http://127.0.0.1:" + server.port() + "/", c.getHeaderField("Location"));

        // The click asked for the next ad; once home shows it, the Channels tab asks for its own.
        assertTrue(Headless.waitFor(() -> home.getItem(0) instanceof BannerItem && home.getItem(0) != banner, 30000));
        // Cleared so the wait below sees only the click from the Channels tab.
        Headless.lastPlatformRequest = null;
        Headless.key(RIGHT);
        assertTrue(showing(ChannelsScreen.class, 30000));
        ChannelsScreen channels = AppCore.getInstance().getChannelsScreen();
        assertTrue(Headless.waitFor(() -> channels.getItem(0) instanceof BannerItem && channels.getFocusIndex() == 1, 30000));
        assertTrue(images().contains(ImageLoader.getAdMarkImage()));
        Headless.key(UP);
        Headless.key(FIRE);
        assertTrue(Headless.waitFor(() -> Headless.lastPlatformRequest != null, 30000));
        // Only the part of the URL before &iid= must match the home click; if the first URL had no
        // &iid=, indexOf gives -1 and substring throws.
        assertTrue(Headless.lastPlatformRequest.startsWith(click.substring(0, click.indexOf("&iid="))));
    }

    @Test
    public void b_theStartAdShowsAfterTheSplashWithVisitAndSkipUntilItsTimeoutThenHome() throws Exception {
        // Slot 4 with i.ad.slots=1 gives the start ad, and i.ad.timeout3 sets how long it stays
        // before home shows.
        start("i.ad.slots=1\ni.ad.timeout3=4000\n", "4");
        assertTrue(showing(AdScreen.class, 30000));
        assertTrue(Headless.waitFor(() -> Headless.text().contains("Visit") && Headless.text().contains("Skip Ad"), 30000));
        assertTrue(showing(HomeScreen.class, 30000));
    }

    @Test
    public void c_theExitAdShowsBeforeTheMidletEnds() throws Exception {
        // The same slot-4 ad with i.ad.slots=2 appears only after the exit is confirmed.
        start("i.ad.slots=2\ni.ad.timeout3=4000\n", "4");
        assertTrue(showing(HomeScreen.class, 30000));
        assertTrue(Headless.waitFor(() -> "Exit".equals(UIManager.getCurrentScreen().getRightSoftKey()), 30000));
        Headless.key(SOFT2); // Exit
        assertTrue(showing(ExitPrompt.class, 30000));
        Headless.key(SOFT1); // Yes
        assertTrue(showing(AdScreen.class, 30000));
        // The MIDlet must not end while the exit ad is showing; destroyed turns true only once the
        // ad has run.
        assertFalse(Headless.destroyed);
        assertTrue(Headless.waitFor(() -> Headless.text().contains("Visit"), 30000));
        assertTrue(Headless.waitFor(() -> Headless.destroyed, 30000));
    }

    @Test
    public void d_withoutAnAdTheListShowsNoBanner() throws Exception {
        // With no ad file, the scheduler is expected to count retries rather than insert a banner.
        start("", null);
        assertTrue(showing(HomeScreen.class, 30000));
        HomeScreen home = AppCore.getInstance().getHomeScreen();
        assertTrue(Headless.waitFor(() -> {
            // A failed reflective read counts as not yet, so the wait keeps polling.
            try { return (Integer) StartupTest.field(AdScheduler.getInstance(), "retryCount") > 0; } catch (Exception e) { return false; }
        }, 30000));
        // The pause gives time for any banner to be inserted before item 0 is checked.
        Thread.sleep(500);
        assertTrue(home.getItem(0) instanceof FramedImage);
        assertTrue(Headless.text().contains("Home"));
    }
}
