/*
 * Exercises StandIn, a local HTTP server built fresh for each test, by sending real requests with
 * HttpURLConnection and checking bodies, status codes and headers. Content is read from
 * stubs/content, while the files the server writes, such as ping.log and outbox.txt, land in a
 * per-test temporary folder. The call helper keeps the last connection in a field, so a test reads
 * the status or headers after the request returns. The tests cover appauth settings, paged channel
 * XML, byte ranges, thumbnail sizes, ads, billing and event posting.
 */
package standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StandInTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandIn server;
    private String base;
    private HttpURLConnection conn;

    @Before
    public void start() throws Exception {
        // Set before any image code runs, so ImageIO can decode the thumbnail without a display.
        System.setProperty("java.awt.headless", "true");
        server = new StandIn(0, new File("stubs/content"), tmp.getRoot());
        // The port comes from port() because 0 was passed; base ends in a slash and is compared
        // against addresses the server puts in its replies.
        base = "http://127.0.0.1:" + server.port() + "/";
    }

    @After
    public void stop() {
        // Each test gets its own server from start(), so counters such as event ids begin anew per
        // test.
        server.stop();
    }

    /** Sends the request; returns the body (error body for non-2xx), status in conn. */
    private byte[] call(String method, String path, String range, String body) throws Exception {
        conn = (HttpURLConnection) new URL(base + path).openConnection();
        conn.setRequestMethod(method);
        // Redirects are not followed, so the adredir test sees the 302 and its Location header
        // itself.
        conn.setInstanceFollowRedirects(false);
        // With a null range no Range header is sent and the whole resource is asked for.
        if (range != null) conn.setRequestProperty("Range", range);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/plain");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        // getInputStream throws for status 400 and up, so those read the error stream instead; it
        // can be null, and the loop then returns an empty array.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    private String text(String method, String path, String body) throws Exception {
        // The replies compared here are plain ASCII; other bytes would decode as replacement
        // characters.
        return new String(call(method, path, null, body), StandardCharsets.US_ASCII);
    }

    @Test
    public void appauthSettingsCarryTheCallersAddress() throws Exception {
        // matches needs the whole reply to fit, so the uuid must be exactly 36 hex digits and
        // dashes inside rsp.
        assertTrue(text("GET", "api/uuid?format=xml", null).matches("<rsp><uuid>[-0-9a-f]{36}</uuid></rsp>"));
        String auth = text("GET", "api/mobiapp/appauth", null);
        assertTrue(auth, auth.contains("<avp a=\"mserver\">" + base + "</avp>"));
        assertTrue(auth, auth.contains("<avp a=\"cdn.local.clips\">" + base + "cdn/clips/</avp>"));
        assertTrue(auth, auth.contains("<ad id=\"a1\" slot=\"1\" type=\"cdn\" url=\"" + base + "\"/>"));
        assertTrue(auth, auth.contains("<xcodes id=\"263\"") && auth.contains("</xcodes><defxcodes>263</defxcodes>"));
        // Asking for the secured form with a salt is refused with 400.
        text("GET", "api/mobiapp/appauth?sec=true&salt=1", null);
        assertEquals(400, conn.getResponseCode());
    }

    @Test
    public void channelPagePagesAtItsSize() throws Exception {
        String p1 = text("GET", "cdn/channels/news/page1.xml", null);
        // Splitting gives one more piece than there are markers, so minus one counts the stream
        // links: page one holds two.
        assertEquals(2, p1.split("<link stream=").length - 1);
        // Page one ends with only a Next link; page two starts with Prev and has no Next, and page
        // three gives 404.
        assertTrue(p1, p1.endsWith("<link href=\"news/page2.xml\">Next &gt;</link></channel>"));
        assertFalse(p1.contains("Prev"));
        String p2 = text("GET", "cdn/channels/news/page2.xml", null);
        assertTrue(p2, p2.startsWith("<channel><title>News</title><link href=\"news/page1.xml\">&lt; Prev</link><link stream=\"clip4\""));
        assertFalse(p2.contains("Next"));
        text("GET", "cdn/channels/news/page3.xml", null);
        assertEquals(404, conn.getResponseCode());
    }

    @Test
    public void rangeRequestReturnsJustThatRange() throws Exception {
        byte[] whole = call("GET", "cdn/clips/clip1/60/1.3gp", null, null);
        // 60 * 125 * 10 = 75000 bytes, the total the Content-Range header repeats below.
        assertEquals(60 * 125 * 10, whole.length);
        // ByteBuffer.wrap reads big-endian ints by default.
        ByteBuffer mvhd = ByteBuffer.wrap(whole);
        assertEquals(10, mvhd.getInt(56) / mvhd.getInt(52)); // duration / timescale = durs[0]
        // Both ends of bytes=100-199 are inclusive, so 100 bytes return, equal to whole[100..200).
        byte[] part = call("GET", "cdn/clips/clip1/60/1.3gp", "bytes=100-199", null);
        assertEquals(206, conn.getResponseCode());
        assertEquals("bytes 100-199/75000", conn.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(whole, 100, 200), part);
        // A range starting at 75000, one past the last byte, cannot be met and gives 416.
        call("GET", "cdn/clips/clip1/60/1.3gp", "bytes=75000-", null);
        assertEquals(416, conn.getResponseCode());
    }

    @Test
    public void thumbnailIsDrawnAtTheNamedSize() throws Exception {
        // The width and height of the decoded JPEG must match the 220x78 named in the path.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(call("GET", "cdn/thumbs/clip1/220x78.jpg", null, null)));
        assertEquals(220, img.getWidth());
        assertEquals(78, img.getHeight());
    }

    @Test
    public void adListServesTheContentAdAndItsClickRedirects() throws Exception {
        assertEquals("<ads totalpages=\"1\" netads=\"0\"><ad id=\"a1\" slot=\"1\" type=\"cdn\" url=\"" + base + "\"/></ads>",
                text("GET", "ads/pub/local/f1.xml", null));
        // The click redirect must send the client to lurl unchanged.
        call("GET", "api/mobiapp/adredir?lurl=http://127.0.0.1/x&iid=1&id=zz&slot=1", null, null);
        assertEquals(302, conn.getResponseCode());
        assertEquals("http://127.0.0.1/x", conn.getHeaderField("Location"));
    }

    @Test
    public void billingAnswersFailed() throws Exception {
        // Both billing calls answer status failed; billreq echoes back the session it was given.
        assertEquals("<rsp type=\"billreq\" status=\"failed\" session=\"s1\"/>",
                text("GET", "api/billing/billreq?bpkg=gold&bpkgrev=1&session=s1", null));
        assertEquals("<rsp type=\"getcarrier\" status=\"failed\"/>", text("GET", "api/billing/getcarrier?bpkg=gold", null));
    }

    @Test
    public void pingAcknowledgesWhatItWasSent() throws Exception {
        // Each body line is key=path; the reply lists the keys in order with one space between,
        // and ping.log must then hold both lines.
        assertEquals("k1 k2", text("POST", "api/mobiapp/ping?format=text", "k1=event/play/id/c1\nk2=event/pcomp/id/c1\n"));
        String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "ping.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("k1=event/play/id/c1") && log.contains("k2=event/pcomp/id/c1"));
        // A body with no key=value line is rejected with 400.
        text("POST", "api/mobiapp/ping?format=text", "no event here\n");
        assertEquals(400, conn.getResponseCode());
        // Email events get ids 1 then 2 on this fresh server, and the second text reaches
        // outbox.txt.
        assertEquals("<rsp><id>1</id></rsp>", text("POST", "api/events?t=email&format=xml", "Hello\nWatch this\na@b.c"));
        assertEquals("<rsp><id>2</id></rsp>", text("POST", "api/events?t=email&format=xml", "Again\nWatch this\na@b.c"));
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "outbox.txt").toPath()), StandardCharsets.UTF_8).contains("Again\n"));
    }
}
