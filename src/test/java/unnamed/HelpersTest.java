/*
 * Exercises small helper classes on their own: text fitting and duration formatting, hashing and
 * RC4 decryption, path splitting with query and URL parsing, the read-size holder, and the
 * watchdog scheduler. Each test builds its own objects; the first starts Headless before it asks
 * for the default font.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpersTest {

    @Test
    public void titlesAreTruncatedAndDurationsFormatted() {
        Headless.start();
        Font font = Font.getDefaultFont();
        String title = "A rather long clip title that cannot fit";
        // With a limit of 60 pixels the result must end in the three-dot ellipsis and fit in 60 by
        // the font's own measure. With the dots removed, it must also be a prefix of the title.
        String cut = TextUtils.truncate(title, font, 60);
        assertTrue(cut, cut.endsWith("...") && font.stringWidth(cut) <= 60);
        assertTrue(title.startsWith(cut.substring(0, cut.length() - 3)));
        // A wider limit of 80 keeps more characters, so the two cuts differ.
        assertFalse(TextUtils.truncate(title, font, 60).equals(TextUtils.truncate(title, font, 80)));
        // Text that already fits comes back unchanged, and null gives the empty string.
        assertEquals("Short", TextUtils.truncate("Short", font, 60));
        assertEquals("", TextUtils.truncate(null, font, 60));

        // The two comma-separated seconds are summed, 65 + 60 = 125 s, shown as 2:05, and with
        // true the result carries a leading space. A non-numeric second part is ignored, which
        // leaves 65 s, shown as 1:05.
        assertEquals(" 2:05", TextUtils.formatDuration("65,60", true));
        assertEquals("1:05", TextUtils.formatDuration("65,x", false));
        // 3725 s is 1 h 2 min 5 s. With true the hour field appears even at zero, so 9 s gives
        // 0:00:09, and text that is not a number gives null.
        assertEquals("1:02:05", TextUtils.formatTime("3725", false));
        assertEquals("0:00:09", TextUtils.formatTime("9", true));
        assertNull(TextUtils.formatTime("n/a", false));
    }

    @Test
    public void cryptoDigestsAndDecrypts() {
        // Crypto.hash yields lowercase hex, 32 characters in these cases.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Crypto.hash(""));
        assertEquals("9e107d9d372bb6826bd81d3542a419d6", Crypto.hash("The quick brown fox jumps over the lazy dog"));
        // The derived key is the hash of salt and key joined with no separator.
        assertEquals(Crypto.hash("saltkey"), Crypto.deriveKey("salt", "key"));
        // RC4 test vector: key "Key", "Plaintext" -> BBF316E8D940AF0AD3.
        String cipher = java.util.Base64.getEncoder().encodeToString(
                new byte[] { (byte) 0xBB, (byte) 0xF3, 0x16, (byte) 0xE8, (byte) 0xD9, 0x40, (byte) 0xAF, 0x0A, (byte) 0xD3 });
        // decrypt takes Base64 ciphertext and a text key.
        assertEquals("Plaintext", Crypto.decrypt(cipher, "Key"));
        assertEquals("abc", Crypto.transform("abc"));
        // a short application key is padded from the default key; empty data adds no hashes
        assertEquals("abclmipp15533105", AppCore.buildHashKey("ab", "abc"));
        // With an empty application key the result is the first eight characters of the default
        // key.
        assertEquals("abcdefgh", AppCore.buildHashKey("", "abcdefghij"));
    }

    @Test
    public void stringAndUrlHelpers() {
        Vector<Object> parts = new Vector<>();
        // Empty segments from the leading, doubled and trailing slashes are dropped.
        StringUtil.split("/event//app_error/", "/", parts);
        assertEquals("[event, app_error]", parts.toString());
        // findValue returns the element after the key, and null when the key is the last element.
        assertEquals("app_error", StringUtil.findValue("event", parts));
        assertNull(StringUtil.findValue("app_error", parts));
        Hashtable<Object, Object> q = new Hashtable<>();
        // Both %20 and + decode to a space in values.
        StringUtil.parseQuery("http://h/p?a=1%202&b=x+y", q);
        assertEquals("1 2", q.get("a"));
        assertEquals("x y", q.get("b"));
        // Letters, digits, '-', '_' and '.' stay as they are. '/' and space become %2F and %20,
        // and é becomes its two UTF-8 bytes.
        assertEquals("S60%2F3.0%20%C3%A9-_.", StringUtil.encode("S60/3.0 \u00e9-_."));
        assertEquals("S60/3.0 \u00e9", StringUtil.decodeValue(StringUtil.encode("S60/3.0 \u00e9")));

        DataStore utils = new DataStore();
        Hashtable<Object, Object> u = new Hashtable<>();
        // parseUrl fills in host, port, and the path together with its query.
        utils.parseUrl("http://127.0.0.1:8080/cdn/x?y", u);
        assertEquals("127.0.0.1", u.get("host"));
        assertEquals("8080", u.get("port"));
        assertEquals("/cdn/x?y", u.get("path"));
        // 3661005 ms is 1 h 1 min 1 s 5 ms. 125050 ms has no hour field and keeps three
        // millisecond digits: 2:05.050.
        assertEquals("1:01:01.005", utils.formatTime(3661005L));
        assertEquals("2:05.050", utils.formatTime(125050L));
    }

    @Test
    public void sizerKeepsAPositiveReadSizeAndResets() {
        Dimensions d = new DataStore().getDimensions();
        // A zero read size is replaced by 8192. reset puts the width back to 81920 after it was
        // set to 1.
        d.setHeight(0);
        assertEquals(8192, d.getHeight());
        d.setWidth(1);
        d.reset();
        assertEquals(81920, d.getWidth());
    }

    @Test
    public void watchdogFiresOnceAfterTheLastDelay() throws Exception {
        final int[] fired = new int[1];
        Scheduler s = new DataStore().createScheduler();
        // The deadline is 1000 ms. At 500 ms, delay(3000) pushes it out, so at 1500 ms the task
        // has not fired.
        s.scheduleTask(data -> fired[0]++, 1000, null);
        Thread.sleep(500);
        s.delay(3000);   // bytes arrived: the deadline moves
        Thread.sleep(1000);
        assertEquals(0, fired[0]);
        // It then fires within 30 s, and half a second later the count is still one.
        assertTrue(Headless.waitFor(() -> fired[0] == 1, 30000));
        Thread.sleep(500);
        assertEquals(1, fired[0]);
    }
}
