/*
 * Exercises the persistence layer: a namespaced settings hash reloaded as if after a restart,
 * three FileStore kinds (memory, record store and file system) addressed by URL scheme, a keyed
 * file store whose bytes a FileStream reads back plain, and a size-capped history record. Each
 * test starts from empty record stores because setUp clears them before DataStore.open. Restarts
 * are simulated by building new objects over the same stores.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class StoresTest {
    private final DataStore utils = new DataStore();
    private final ServiceRegistry registry = ServiceRegistry.getInstance();

    @Before
    public void setUp() {
        Headless.start();
        Headless.clearRecordStores();
        utils.open();
    }

    /**
     * Each call builds a new hash and registers it under PersistHashIntf in place of the last one,
     * so a second call acts like the settings object of a fresh start reading the same namespace.
     */
    private static PersistentHash settings() {
        PersistentHash h = new PersistentHash();
        h.setNamespace("jigseehash");
        ServiceRegistry.getInstance().register("PersistHashIntf", h);
        return h;
    }

    @Test
    public void settingsSurviveRestartAndStoredValuesWin() {
        PersistentHash first = settings();
        first.put("em", "me@example.com");
        first.put("firstcontact", "http://127.0.0.1:9/");
        first.put("gone", "x");
        // Storing null removes the key, so the reloaded hash returns null for it below.
        first.put("gone", null);
        PersistentHash second = settings();   // a new start reads the record store again
        // The loader runs after the stored values exist, and the assertions show it leaves them
        // unchanged.
        new ConfigLoader().load();
        assertEquals("me@example.com", second.get("em"));
        assertEquals("http://127.0.0.1:9/", second.get("firstcontact"));
        assertNull(second.get("gone"));
        // putIfAbsent must not overwrite the stored address; the next new hash still reads it.
        second.putIfAbsent("em", "default");
        assertEquals("me@example.com", settings().get("em"));

        // With the stores emptied there is no stored value, so the loader supplies its own
        // firstcontact URL.
        Headless.clearRecordStores();
        PersistentHash fresh = settings();
        new ConfigLoader().load();
        assertEquals("http://127.0.0.1:8080/", fresh.get("firstcontact"));
    }

    /**
     * Each call writes once and the store appends, so "ab" then "cd" leave "abcd". The stream is
     * closed before the store.
     */
    private static void append(FileStore fs, String path, String text) throws Exception {
        fs.selectOutput(path);
        OutputStream out = fs.openOutput();
        out.write(text.getBytes());
        out.close();
        fs.close();
    }

    @Test
    public void localStoresWriteAppendReadAndDelete() throws Exception {
        FileStore[] stores = { utils.createMemoryStore(), utils.createRmsStore(), utils.createFileStore() };
        String[] paths = { "mem://dl/a.3gp", "rms://dl/a.3gp", "file:///root1/dl/sub/a.3gp" };
        for (int i = 0; i < stores.length; i++) {
            FileStore fs = stores[i];
            String p = paths[i];
            // A path never written reports length 0, and once selected for input, openInput gives
            // null rather than throwing.
            assertEquals(p, 0L, fs.length(p));
            fs.selectInput(p, true);
            assertNull(p, fs.openInput());
            append(fs, p, "ab");
            append(fs, p, "cd");
            assertTrue(p, fs.exists(p));
            assertEquals(p, 4L, fs.length(p));
            assertEquals(p, "abcd", fs.readString(p));
            fs.selectInput(p, true);
            InputStream in = fs.openInput();
            assertEquals(p, 'a', in.read());
            fs.close();
            assertEquals(p, "video/3gpp", fs.getMimeType(p));
            // createEmpty truncates to zero bytes and keeps the entry, which delete then removes.
            fs.createEmpty(p);
            assertEquals(p, 0L, fs.length(p));
            fs.delete(p);
            assertFalse(p, fs.exists(p));
        }
        // One mem:// table for every store object; a path with or without its scheme is one entry.
        append(utils.createMemoryStore(), "mem:///x", "1");
        assertEquals("1", utils.createMemoryStore().readString("x"));
    }

    @Test
    public void offlineClipIsReadBackPlainThroughAKeyedFile() throws Exception {
        System.setProperty("fileconn.dir.memorycard", "file:///root1/");
        String id = "clip7";
        byte[] plain = "offline video bytes".getBytes();
        // Written by a keyed store in two appends, the way downloads arrive.
        FileStore fs = utils.createFileStore(id.getBytes());
        String url = "file:///root1/lib/" + id + "/v.3gp";
        append(fs, url, "offline vid");
        append(fs, url, "eo bytes");
        byte[] disk = Files.readAllBytes(new File(Headless.fsRoot, "root1/lib/" + id + "/v.3gp").toPath());
        for (int i = 0; i < plain.length; i++) {
            // Each byte is XORed with the key byte at its absolute file offset, so "eo bytes",
            // written by the second append at offset 11, starts with key byte 11 % 5 = 1, not 0.
            assertEquals(plain[i] ^ id.getBytes()[i % id.length()], disk[i]);
        }
        FileStream stream = new FileStream();
        Hashtable params = new Hashtable();
        ClipData clip = new ClipData();
        clip.put("id", id);
        params.put("clip", clip);
        // The clip id in params makes the stream serve lib/clip7/v.3gp from disk. Reading back
        // "video bytes" shows the argument 8 acts as a start offset past "offline ", while
        // getLength still reports all 19 bytes.
        stream.open("http://127.0.0.1:8080/cdn/clips/v.3gp", 8, 0, null, null, params);
        assertEquals(plain.length, stream.getLength());
        byte[] buf = new byte[64];
        // Two reads, 6 bytes and then the rest, check that decoding carries on across calls; n
        // ends at 11.
        int n = stream.read(buf, 0, 6);
        n += stream.read(buf, n, buf.length - n);
        assertEquals("video bytes", new String(buf, 0, n));
        stream.close();
        System.clearProperty("fileconn.dir.memorycard");
    }

    @Test
    public void resumePositionsKeepTheLast40ClipsAcrossRestarts() {
        Keyed history = utils.createRecord("jighistory", 40);
        for (int i = 0; i <= 40; i++) {
            history.put("clip" + i, "" + (i * 1000));
        }
        history.put("clip5", "777");   // an update keeps its place
        // A second record over the same name sees the written state: 41 puts into a capacity of 40
        // evicted only clip0, the oldest.
        Keyed again = utils.createRecord("jighistory", 40);
        assertEquals(40, again.size());
        assertNull(again.get("clip0"));
        assertEquals("777", again.get("clip5"));
        assertEquals("40000", again.get("clip40"));
    }
}
