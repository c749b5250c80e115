/*
 * Drives buying, sharing and clip actions through the UI of a single app launch made in start,
 * which every test shares. Tests run in name order and build on each other: g continues on the
 * share screen that f leaves open, h adds a setting and relaunches, and i relaunches again. The
 * sms.outbox system property points SMS sends at a file in the log folder, and the tests read that
 * file and the log folder's outbox.txt. replied and the synchronized block in b use the
 * downloader's monitor to line checks up with the handling of a billing reply.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.StartupTest.field;
import static unnamed.StartupTest.launch;
import static unnamed.StartupTest.shows;
import static unnamed.UiFlowTest.tapText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Vector;
import java.util.stream.Stream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import standin.StandIn;

/**
 * Buying (the stand-in answers unpaid), sharing by e-mail and SMS, and clip actions, from
 * AppCore.initialize against the stand-in on a free port with a copy of stubs/content; its
 * channel "shop" holds the gold clip, a multi-price clip, a geo-blocked clip and three action clips.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BillingTest {
    /**
     * MicroEmulator raw key codes: FIRE, DOWN, left soft key, right soft key.
     */
    private static final int FIRE = -5, DOWN = -2, SOFT1 = -6, SOFT2 = -7;
    private static StandIn server;
    private static File content, logDir, sms;

    @BeforeClass
    public static void start() throws Exception {
        content = Files.createTempDirectory("content").toFile();
        Path src = new File("stubs/content").toPath();
        try (Stream<Path> all = Files.walk(src)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                if (!p.equals(src)) Files.copy(p, content.toPath().resolve(src.relativize(p).toString()));
            }
        }
        logDir = Files.createTempDirectory("standin-log").toFile();
        sms = new File(logDir, "sms.txt");
        // Set before the server and the app start, so the first SMS already goes to this file.
        System.setProperty("sms.outbox", sms.getPath());
        server = new StandIn(0, content, logDir);
        launch(server.port(), true);
        // Compared by identity with the home screen of the instance just launched.
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() == AppCore.getInstance().getHomeScreen(), 30000));
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /** Opens channel "shop" (listed under Extras) the way a channel entry does, and selects its item n. */
    private static VideoInfo openClip(int n, String title) throws Exception {
        AppCore app = AppCore.getInstance();
        ChannelMenu menu = app.getChannelMenu();
        // Item n is reached by n DOWN presses from the top, so the menu layout is reset before
        // each open.
        menu.resetLayout();
        menu.onShow();
        app.getFeatures().openChannel("shop", null, false, null);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() == menu && !menu.isLoading(), 30000));
        // The list shows the clips once "Call us", item 3, is drawn, so key presses start only
        // after loading.
        assertTrue(shows("Call us"));
        for (int i = 0; i < n; i++) Headless.key(DOWN);
        Headless.key(FIRE);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof VideoInfo, 30000));
        assertTrue(shows(title));
        return (VideoInfo) UIManager.getCurrentScreen();
    }

    /** Taps the field labelled label, types text in its editor and presses OK. */
    private static void type(String label, String text) throws Exception {
        tapText(label);
        assertTrue(Headless.waitFor(() -> Headless.current() instanceof TextBox, 30000));
        TextBox box = (TextBox) Headless.current();
        box.setString(text);
        // Displayable keeps its commands and listener private, so reflection fetches them; any
        // command labelled OK is passed to the listener as a press would be.
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector) commands.invoke(box)) {
            if (((Command) c).getLabel().equals("OK")) ((CommandListener) listener.invoke(box)).commandAction((Command) c, box);
        }
        // The editor leaving the display confirms that OK was handled; with no OK command the
        // assertion fails after 30 seconds.
        assertTrue(Headless.waitFor(() -> !(Headless.current() instanceof TextBox), 30000));
    }

    /** Presses Send and waits for the alert with the given text; dismisses it. */
    private static void send(String alert) throws Exception {
        // Each alert must be dismissed with Ok before the next step, which expects the share
        // screen again.
        tapText("Send");
        assertTrue(shows(alert));
        tapText("Ok");
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof RecommendScreen, 30000));
    }

    /** Waits for text from a billing reply, then for the downloader to finish handling that reply. */
    private static boolean replied(String text) throws Exception {
        // Entering the downloader's monitor waits for any thread that holds it, so a reply still
        // being handled finishes before the test moves on.
        boolean shown = shows(text);
        synchronized (field(CoreManager.getInstance(), "downloader")) {
            return shown;
        }
    }

    private static String read(File f) {
        // A missing or unreadable file reads as "", so a waitFor keeps polling until the text
        // appears.
        try { return f.exists() ? new String(Files.readAllBytes(f.toPath())) : ""; } catch (Exception e) { return ""; }
    }

    @Test
    public void a_premiumClipOffersBuyNotPlay() throws Exception {
        VideoInfo info = openClip(0, "Cup final");
        assertTrue(shows("Gold Pack"));
        assertFalse(Headless.text().contains("Play"));
        // The buy command is the default, so FIRE on this screen starts a purchase instead of
        // playback.
        assertEquals(field(info, "buyPackage1Command"), field(info, "defaultCommand"));
    }

    @Test
    public void b_unpaidPurchaseFailsAndTheClipStillOffersBuy() throws Exception {
        // FIRE on the clip opens the package info with the price and the confirm button.
        openClip(0, "Cup final");
        Headless.key(FIRE);
        assertTrue(shows("Package Info") && shows("Price : 10 INR.") && shows("Confirm Purchase"));
        Headless.key(FIRE); // focus to the button
        Object handler = field(CoreManager.getInstance(), "downloader");
        // "Processing..." is checked while the monitor is held, so the failure cannot replace it
        // before it is seen.
        synchronized (handler) { // holds back the billing reply
            Headless.key(FIRE);
            assertTrue(shows("Processing..."));
        }
        assertTrue(shows("Failed") && replied("Purchase failed."));
        Headless.key(SOFT2);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof ChannelMenu, 30000));
        openClip(0, "Cup final");
        assertTrue(shows("Gold Pack") && !Headless.text().contains("Play"));
    }

    @Test
    public void c_multiPriceLookupFails() throws Exception {
        openClip(1, "Multi-price clip");
        Headless.key(FIRE);
        assertTrue(replied("Error loading information."));
        // Closes the error so the next test starts from the channel menu.
        Headless.key(SOFT2);
    }

    @Test
    public void d_geoBlockedClipIsUnavailable() throws Exception {
        openClip(2, "Blocked clip");
        Headless.key(FIRE);
        assertTrue(shows("Unavailable"));
        Headless.key(SOFT2);
    }

    @Test
    public void e_clipActionsReachThePlatformOrTheSmsOutbox() throws Exception {
        openClip(3, "Call us");
        Headless.key(FIRE);
        // The tel: and web links end up in platformRequest; the SMS goes to the sms.outbox file.
        assertTrue(Headless.waitFor(() -> "tel:5550001".equals(Headless.lastPlatformRequest), 30000));
        openClip(4, "Text us");
        Headless.key(FIRE);
        assertTrue(Headless.waitFor(() -> read(sms).contains("SMS to 5550002222: Hello"), 30000));
        openClip(5, "Our site");
        Headless.key(FIRE);
        assertTrue(Headless.waitFor(() -> "http://127.0.0.1:8080/".equals(Headless.lastPlatformRequest), 30000));
    }

    @Test
    public void f_shareByEmailChecksNameAndAddressThenReachesTheOutbox() throws Exception {
        // Share is opened from the left soft key menu of the home screen.
        AppCore.getInstance().selectHomeScreen().show();
        Headless.key(SOFT1);
        tapText("Share");
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() instanceof RecommendScreen, 30000));
        // Sending with both fields empty must raise the input alert first.
        send("Please provide your input");
        type("Enter your name:", "Ann");
        type("Enter your friend's e-mail Id:", "bob");
        send("Invalid email address.");
        type("Enter your friend's e-mail Id:", "bob@example.com");
        send("Email sent to");
        File outbox = new File(logDir, "outbox.txt");
        assertTrue(Headless.waitFor(() -> read(outbox).contains("Ann has shared") && read(outbox).contains("bob@example.com"), 30000));
    }

    @Test
    public void g_shareBySmsChecksTheNumberThenReachesTheSmsOutbox() throws Exception {
        type("Enter your name:", "Ann");
        tapText("via SMS");
        // g relies on f leaving the share screen open, so the name is typed on the same screen
        // before switching to SMS.
        assertTrue(shows("Ann")); // the switch keeps what was typed
        type("Enter your friend's number:", "55512");
        send("Invalid mobile number.");
        type("Enter your friend's number:", "5551234567");
        System.setProperty("sms.outbox", logDir.getPath()); // a folder: the SMS cannot be sent
        send("Unable to send SMS.");
        // Restored so that the next send can write the SMS.
        System.setProperty("sms.outbox", sms.getPath());
        send("SMS sent to");
        assertTrue(Headless.waitFor(() -> read(sms).contains("SMS to 5551234567: Ann wants you to try out"), 30000));
    }

    @Test
    public void h_reportUserInfoAsksForAValidEmailAndKeepsIt() throws Exception {
        // The setting stays in the served content, so it also holds for the relaunch in i.
        Files.write(new File(content, "settings.txt").toPath(), "\nreportUserInfo=true\n".getBytes(), StandardOpenOption.APPEND);
        launch(server.port(), true);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() == AppCore.getInstance().getHomeScreen(), 30000));
        // Round 0 tries a bad address, then a good one; round 1 stops at the form, where the
        // address stored in round 0 must be shown.
        for (int round = 0; round < 2; round++) {
            openClip(0, "Cup final");
            Headless.key(FIRE);
            assertTrue(shows("Confirm Purchase"));
            Headless.key(FIRE);
            // The first FIRE focuses the confirm button and the second presses it.
            Headless.key(FIRE);
            assertTrue(shows("Confirm Buy"));
            if (round == 1) break;
            type("Email ID*", "ann");
            tapText("Submit");
            assertTrue(shows("Invalid Email!"));
            tapText("Ok");
            type("Email ID*", "ann@example.com");
            tapText("Submit");
            assertTrue(replied("Purchase failed."));
            Headless.key(SOFT2);
        }
        assertTrue(shows("ann@example.com"));
        PersistHash store = (PersistHash) ServiceRegistry.getInstance().lookup("PersistHashIntf");
        // The address is kept in the persistent hash under "em".
        assertEquals("ann@example.com", store.get("em"));
    }

    @Test
    public void i_paidPurchasesAreKeptUntilTheyExpire() throws Exception {
        ResponseDispatcher billing = AppCore.getInstance().getFeatures().getEntitlements().getHelper();
        long goldExpiry = System.currentTimeMillis() + 15000; // the first check must come before it
        // Gold expires 15 s from now and silver 600000 ms (10 minutes) after gold, so only gold
        // lapses before the relaunch.
        for (String[] p : new String[][] {{"gold", "" + goldExpiry}, {"silver", "" + (goldExpiry + 600000)}}) { // set paid here only
            ParamMap paid = new ParamMap();
            paid.put("bsession", "s1");
            paid.put("bpkgid", p[0]);
            paid.put("bexpiry", p[1]);
            billing.handleResult(0, 0, "s1", paid);
        }
        assertTrue(shows("Purchase completed"));
        openClip(0, "Cup final");
        assertTrue(shows("Play"));
        // Sleeps until 100 ms past gold's expiry; Math.max keeps the argument from going negative,
        // which Thread.sleep rejects.
        Thread.sleep(Math.max(0, goldExpiry + 100 - System.currentTimeMillis()));
        launch(server.port(), false);
        assertTrue(Headless.waitFor(() -> UIManager.getCurrentScreen() == AppCore.getInstance().getHomeScreen(), 30000));
        openClip(0, "Cup final");
        assertFalse(Headless.text().contains("Play"));
        Headless.key(SOFT2);
        openClip(1, "Multi-price clip");
        // After the relaunch the gold clip loses Play while the multi-price clip keeps it, so the
        // unexpired purchase was kept.
        assertTrue(shows("Play"));
    }
}
