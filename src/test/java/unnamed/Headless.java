package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's default device (176x220, pointer) started headless inside the test
 * JVM once, with an in-memory RecordStore, the JSR-75 file system rooted in a temp folder and one
 * MIDlet whose app properties come from src/main/jad/minezo.jad (plus {@link #PROPS} overrides).
 */
public final class Headless {

    /** App properties; tests may put/override entries before or after start(). */
    public static final Properties PROPS = new Properties();
    /** Set when the MIDlet calls notifyDestroyed(). */
    public static volatile boolean destroyed;
    /** Root folder of file:/// (JSR-75). */
    public static File fsRoot;
    /** The last URL passed to platformRequest. */
    public static volatile String lastPlatformRequest;

    private static MIDlet midlet;
    private static boolean started;
    private static MemoryRecordStoreManager rms;

    /** The test MIDlet: does nothing by itself. */
    public static class TestMidlet extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }

    private Headless() { }

    /** Starts the emulator (once) and returns the active MIDlet (a TestMidlet unless newMidlet ran). */
    public static synchronized MIDlet start() {
        if (midlet == null) newMidlet(TestMidlet.class);
        return midlet;
    }

    /**
     * Builds a MIDlet of the given class in its own MIDlet context (as the emulator would) and
     * makes it the active one: display(), current(), key(), tap(), paint() and text() use its
     * Display from then on.
     */
    public static synchronized <T extends MIDlet> T newMidlet(final Class<T> type) {
        init();
        final Object[] made = new Object[1];
        Thread t = new Thread(() -> {
            try { made[0] = type.getDeclaredConstructor().newInstance(); } catch (Throwable e) { made[0] = e; }
        });
        t.start();
        try { t.join(); } catch (InterruptedException e) { throw new RuntimeException(e); }
        if (made[0] instanceof Throwable) throw new RuntimeException((Throwable) made[0]);
        midlet = (MIDlet) made[0];
        MIDletBridge.setCurrentMIDlet(midlet);
        return type.cast(midlet);
    }

    private static void init() {
        if (started) return;
        started = true;
        System.setProperty("java.awt.headless", "true");
        try {
            loadJad();
            EmulatorContext ctx = new EmulatorContext() {
                DisplayComponent dc = new NoUiDisplayComponent();
                InputMethod im = new J2SEInputMethod();
                DeviceDisplay dd = new J2SEDeviceDisplay(this);
                FontManager fm = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return dc; }
                public InputMethod getDeviceInputMethod() { return im; }
                public DeviceDisplay getDeviceDisplay() { return dd; }
                public FontManager getDeviceFontManager() { return fm; }
                public InputStream getResourceAsStream(String name) {
                    return Headless.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
                }
                public boolean platformRequest(String url) { lastPlatformRequest = url; return false; }
            };
            DeviceImpl device = DeviceImpl.create(ctx, Headless.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class);
            DeviceFactory.setDevice(device);
            rms = new MemoryRecordStoreManager();
            MicroEmulator emu = new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return rms; }
                public Launcher getLauncher() { return null; }
                public String getAppProperty(String key) { return PROPS.getProperty(key); }
                public InputStream getResourceAsStream(String name) { return ctx.getResourceAsStream(name); }
                public void notifyDestroyed(MIDletContext c) { destroyed = true; }
                public void destroyMIDletContext(MIDletContext c) { }
                public int checkPermission(String p) { return 1; }
                public boolean platformRequest(String url) { lastPlatformRequest = url; return false; }
            };
            MIDletBridge.setMicroEmulator(emu);
            rms.init(emu);
            fsRoot = Files.createTempDirectory("headless-fs").toFile();
            new File(fsRoot, "root1").mkdirs();
            Map<String, String> fs = new HashMap<>();
            fs.put("fsRoot", fsRoot.getAbsolutePath());
            try { new FileSystem().registerImplementation(fs); } catch (Throwable ignored) { }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void loadJad() throws Exception {
        File jad = new File("src/main/jad/minezo.jad");
        if (jad.exists()) {
            try (BufferedReader r = new BufferedReader(new FileReader(jad))) {
                for (String l; (l = r.readLine()) != null; ) {
                    int i = l.indexOf(':');
                    if (i > 0 && !PROPS.containsKey(l.substring(0, i).trim()))
                        PROPS.setProperty(l.substring(0, i).trim(), l.substring(i + 1).trim());
                }
            }
        }
        PROPS.putIfAbsent("MIDlet-Version", "1.0.0");
        PROPS.putIfAbsent("Minezo-Build-Version", "1.0.0.1");
        PROPS.putIfAbsent("Uuid-Url", "http://127.0.0.1:8080/api/uuid");
    }

    /** Drops every record store (a fresh install). */
    public static void clearRecordStores() {
        start();
        rms.deleteStores();
    }

    public static Display display() {
        return Display.getDisplay(start());
    }

    /** Waits until the display's event thread has run everything queued so far. */
    public static void sync() {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display().callSerially(done::countDown);
        try { done.await(30, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { }
    }

    /** The current Displayable, after pending display events have run. */
    public static Displayable current() {
        sync();
        return display().getCurrent();
    }

    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(name, types);
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (NoSuchMethodException ignored) { }
            }
            throw new NoSuchMethodException(name);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
            throw new RuntimeException(t);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Canvas canvas() {
        Displayable d = current();
        if (!(d instanceof Canvas)) throw new IllegalStateException("current is not a Canvas: " + d);
        return (Canvas) d;
    }

    /** Presses (and releases) a raw MicroEmulator key code on the current Canvas. */
    public static void key(int raw) {
        Canvas c = canvas();
        call(c, "keyPressed", new Class<?>[] {int.class}, raw);
        call(c, "keyReleased", new Class<?>[] {int.class}, raw);
    }

    /** Taps (press + release) at screen (x, y) on the current Canvas. */
    public static void tap(int x, int y) {
        Canvas c = canvas();
        call(c, "pointerPressed", new Class<?>[] {int.class, int.class}, x, y);
        call(c, "pointerReleased", new Class<?>[] {int.class, int.class}, x, y);
    }

    /** Presses at (x, y0), drags to (x, y1) and releases there, on the current Canvas. */
    public static void drag(int x, int y0, int y1) {
        Canvas c = canvas();
        call(c, "pointerPressed", new Class<?>[] {int.class, int.class}, x, y0);
        call(c, "pointerDragged", new Class<?>[] {int.class, int.class}, x, y1);
        call(c, "pointerReleased", new Class<?>[] {int.class, int.class}, x, y1);
    }

    /** Paints the current Canvas into a new Image of its size and returns the ARGB pixels, row by row. */
    public static int[] paint() {
        Canvas c = canvas();
        int w = c.getWidth(), h = c.getHeight();
        Image img = Image.createImage(w, h);
        call(c, "paint", new Class<?>[] {Graphics.class}, img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        return px;
    }

    /** Paints the current Canvas and returns every string it drew, one a line. */
    public static String text() {
        StringBuilder sb = new StringBuilder();
        for (Object[] d : drawn()) sb.append(d[0]).append('\n');
        return sb.toString();
    }

    /** Screen point (x, y) of the anchor where the current Canvas draws s, or null if it does not. */
    public static int[] locate(String s) {
        for (Object[] d : drawn()) if (d[0].equals(s)) return new int[] {(Integer) d[1], (Integer) d[2]};
        return null;
    }

    /** Paints the current Canvas; returns {string, screen x, screen y} for every string drawn. */
    private static java.util.List<Object[]> drawn() {
        Canvas c = canvas();
        final java.util.List<Object[]> out = new java.util.ArrayList<>();
        J2SEMutableImage img = new J2SEMutableImage(c.getWidth(), c.getHeight());
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) ((java.awt.image.BufferedImage) img.getImage()).getGraphics();
        g2.setClip(0, 0, c.getWidth(), c.getHeight());
        Graphics g = new J2SEDisplayGraphics(g2, img) {
            public void drawString(String s, int x, int y, int a) {
                out.add(new Object[] {s, x + getTranslateX(), y + getTranslateY()});
                super.drawString(s, x, y, a);
            }
            public void drawSubstring(String s, int o, int l, int x, int y, int a) { drawString(s.substring(o, o + l), x, y, a); }
            public void drawChar(char ch, int x, int y, int a) { drawString(String.valueOf(ch), x, y, a); }
        };
        call(c, "paint", new Class<?>[] {Graphics.class}, g);
        return out;
    }

    /** Waits up to ms for cond to hold. */
    public static boolean waitFor(java.util.function.BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
        return true;
    }
}
