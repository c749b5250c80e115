/*
 * Walks the app's screens end to end in one JVM: first-run terms and audio test, a restart that
 * skips the terms, the home menu with help and about, and exit. The tests share the static midlet,
 * the AppCore singleton and the record stores. The name prefixes a_ to d_ fix their order, so each
 * test starts on the screen the previous one left. Input goes through Headless as raw key codes,
 * taps and drags, and screen, shows and waitScreen read back what is current and drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.minezo.client.MinezoMIDlet8;

/**
 * The UI jobs through AppCore on MicroEmulator's default device (176x220, pointer), driven with
 * MicroEmulator's raw key codes. One app per JVM, so the steps run in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UiFlowTest {
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, FIRE = -5;
    static MinezoMIDlet8 midlet;

    @BeforeClass
    public static void firstRun() {
        // Empty stores make this a first run, so the terms screen appears.
        Headless.clearRecordStores();
        midlet = Headless.newMidlet(MinezoMIDlet8.class);
        AppCore.initialize(midlet);
    }

    static CanvasScreen screen() {
        // Syncing first makes the read reflect the input just sent.
        Headless.sync();
        return UIManager.getCurrentScreen();
    }

    /** s is drawn, possibly wrapped over several lines. */
    static boolean shows(String s) {
        // Newlines become spaces so a phrase wrapped across lines still matches.
        return Headless.text().replace('\n', ' ').contains(s);
    }

    static void tapText(String s) {
        int[] p = Headless.locate(s);
        assertNotNull(s + " not drawn", p);
        Headless.tap(p[0] + 2, p[1] + 2);
    }

    static void waitScreen(Class<?> type) {
        assertTrue(type.getSimpleName() + " not shown", Headless.waitFor(() -> type.isInstance(screen()), 30000));
    }

    @Test
    public void a_termsThenAudioTestThenSplash() throws Exception {
        waitScreen(TermsScreen.class);
        assertTrue(shows("Terms of Service") && shows("Accept") && shows("Decline"));
        Headless.key(SOFT2);
        assertTrue(screen() instanceof AlertScreen);
        assertTrue(shows("Are you sure you want to decline?"));
        // On the decline alert, SOFT2 backs out to the terms.
        Headless.key(SOFT2);
        assertTrue(screen() instanceof TermsScreen);
        Headless.key(SOFT1);
        assertTrue(shows("Do you want to test your phone's Audio?"));
        Headless.key(SOFT2);
        // Declining the audio test leaves the question drawn on the terms screen.
        assertTrue(screen() instanceof TermsScreen && shows("Do you want to test your phone's Audio?"));
        tapText("Yes");
        waitScreen(AudioTest.class);
        assertTrue(shows("Can you hear the music?"));
        // The private player field is read by reflection to see the tone actually start.
        Field f = AudioTest.class.getDeclaredField("player");
        f.setAccessible(true);
        CanvasScreen test = screen();
        // The tone resource must be a sequence of nonzero length, or a started player would prove
        // nothing.
        assertTrue(MidiSystem.getSequence(AudioTest.class.getResourceAsStream("/tone.mid")).getTickLength() > 0);
        assertTrue("tone not started", Headless.waitFor(() -> {
            try {
                Player p = (Player) f.get(test);
                return p != null && p.getState() == Player.STARTED;
            } catch (Exception e) {
                return false;
            }
        }, 30000));
        Headless.key(SOFT2);
        assertTrue(shows("Audio not working") && shows("Ok"));
        Headless.key(SOFT2);
        waitScreen(SplashScreen.class);
        assertTrue(shows("Contacting Server..."));
        int[] px = Headless.paint();
        int w = UIManager.getScreenWidth(), h = UIManager.getScreenHeight();
        // The theme color carries no alpha, so 0xFF000000 is ORed in to match painted pixels. The
        // bottom row shows the spinner near the left but not at the right end.
        int spinner = 0xFF000000 | ThemeConfig.getInstance().getColor(ThemeConfig.splashSpinnerStart);
        assertEquals(spinner, px[(h - 1) * w + w / 10]);
        assertTrue(px[(h - 1) * w + w - 2] != spinner);
        assertTrue(AppCore.getInstance().getDataLoader().isTermsAccepted());
    }

    @Test
    public void b_acceptedTermsNotShownAfterRestart() throws Exception {
        Field f = AppCore.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Dropping the singleton and initializing again with the same midlet simulates a restart
        // over the stored acceptance.
        f.set(null, null);
        AppCore.initialize(midlet);
        waitScreen(SplashScreen.class);
        // For half a second the terms screen must not appear.
        assertFalse(Headless.waitFor(() -> screen() instanceof TermsScreen, 500));
    }

    @Test
    public void c_mainMenuHelpAndAbout() {
        AppCore app = AppCore.getInstance();
        app.setPreviousContent(new ChannelPage());
        app.initScreens(true);
        app.selectHomeScreen().show();
        waitScreen(HomeScreen.class);
        Headless.key(SOFT1);
        assertTrue(shows("Home") && shows("Help") && shows("Share") && shows("Exit") && shows("Cancel"));
        Headless.key(SOFT2);
        assertFalse(shows("Share"));
        // A tap in the bottom-left corner reopens the menu.
        Headless.tap(4, UIManager.getScreenHeight() - 3);
        assertTrue(shows("Share"));
        // DOWN then FIRE picks the second item, Help, which opens the options screen.
        Headless.key(DOWN);
        Headless.key(FIRE);
        waitScreen(OptionsScreen.class);
        assertTrue(shows("Contact Us") && shows("Audio Test"));
        tapText("About");
        waitScreen(AboutScreen.class);
        assertTrue(shows("V 1.0.0 (Beta)") && shows("Build - 1"));
        Headless.key(SOFT2);
        waitScreen(OptionsScreen.class);
        Headless.key(SOFT2);
        waitScreen(HomeScreen.class);
        // a tap just below the last row opens nothing, one on a row's top line opens that row
        Headless.tap(4, UIManager.getScreenHeight() - 3);
        int[] help = Headless.locate("Help"), share = Headless.locate("Share"), exit = Headless.locate("Exit");
        // rh is one row's height and above is how far a row's top lies above its centred text; for
        // example, with rh 20 and font height 14, above is 10 − 7 − 1 = 2.
        int rh = share[1] - help[1], above = rh / 2 - ThemeConfig.getInstance().getMenuFont().getHeight() / 2 - 1;
        // exit[1] − above + rh is the top line of the row below Exit, just outside the menu.
        Headless.tap(exit[0], exit[1] - above + rh);
        assertTrue(screen() instanceof HomeScreen && shows("Share"));
        Headless.tap(help[0], help[1] - above);
        waitScreen(OptionsScreen.class);
        Headless.key(SOFT2);
        waitScreen(HomeScreen.class);
    }

    @Test
    public void d_exitAsksThenEnds() {
        Headless.tap(4, UIManager.getScreenHeight() - 3);
        tapText("Exit");
        waitScreen(ExitPrompt.class);
        assertTrue(shows("Do you want to exit?"));
        Headless.key(SOFT2);
        waitScreen(HomeScreen.class);
        assertFalse(Headless.destroyed);
        Headless.key(SOFT1);
        Headless.key(DOWN);
        Headless.key(UP);
        // a drag down on the last row keeps it selected
        int[] help = Headless.locate("Help"), exit = Headless.locate("Exit");
        // Drags at Exit's x from Help's height down to Exit's.
        Headless.drag(exit[0], help[1], exit[1]);
        Headless.key(FIRE);
        waitScreen(ExitPrompt.class);
        Headless.key(SOFT1);
        // SOFT1 confirms on the exit prompt.
        assertTrue("MIDlet not destroyed", Headless.waitFor(() -> Headless.destroyed, 30000));
    }
}
