package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HttpStream against a tiny in-test HTTP server on a free port. */
public class HttpStreamTest {
    private HttpServer server;
    private String base;
    /**
     * Holds the /stall handler after its first ten bytes; teardown counts it down so the handler
     * is let go.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * These are written on the server's handler thread and read on the test thread, hence
     * volatile.
     */
    private volatile String seenRange, seenBody, seenHeader, seenMethod;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seenMethod = ex.getRequestMethod();
            seenRange = ex.getRequestHeaders().getFirst("Range");
            seenHeader = ex.getRequestHeaders().getFirst("X-Test");
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            InputStream is = ex.getRequestBody();
            // The request body is drained before replying, so POST data is captured whole.
            for (int b; (b = is.read()) >= 0;) in.write(b);
            seenBody = in.toString("UTF-8");
            byte[] data = "0123456789".getBytes("UTF-8");
            if (path.equals("/slice")) {
                ex.getResponseHeaders().add("Content-Range", "bytes 2-5/10");
                // Sends bytes 2 to 5 of the ten digits, with 10 given as the total in
                // Content-Range.
                ex.sendResponseHeaders(206, 4);
                ex.getResponseBody().write(data, 2, 4);
            } else if (path.equals("/chunked")) {
                ex.getResponseHeaders().add("x-amz-request-id", "r1");
                // For the JDK server a length of 0 means a chunked reply with no Content-Length.
                ex.sendResponseHeaders(200, 0); // no Content-Length
                ex.getResponseBody().write(data);
            } else if (path.equals("/moved")) {
                ex.getResponseHeaders().add("Location", base + "slice");
                // A length of -1 sends no body.
                ex.sendResponseHeaders(302, -1);
            } else if (path.equals("/stall")) {
                // Promises 100 bytes but sends only 10, then blocks until release or 10 s, so a
                // client read for more data waits.
                ex.sendResponseHeaders(200, 100);
                ex.getResponseBody().write(data);
                ex.getResponseBody().flush();
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            } else {
                ex.sendResponseHeaders(path.equals("/bad") ? 400 : 404, -1);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Reads until n bytes are in or a read returns 0 or less. The array is returned even when
     * short, with the unread bytes left zero.
     */
    private static byte[] readAll(HttpStream s, int n) throws Exception {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int r = s.read(b, got, n - got);
            if (r <= 0) break;
            got += r;
        }
        return b;
    }

    @Test
    public void rangedGetReportsSliceLengthAndTotalAndFollowsRedirects() throws Exception {
        for (String path : new String[] {"slice", "moved"}) {
            HttpStream s = new HttpStream();
            Hashtable tx = new Hashtable();
            // Offset 2 and length 4 become Range bytes=2-5 (end = 2 + 4 - 1). The stream is not
            // pre-buffered. getLength gives the slice's 4 bytes, and getPosition gives the total
            // of 10 from Content-Range, which is also stored as http.filelen. For moved, the 302
            // is followed to the slice and the same checks hold.
            s.open(base + path, 2, 4, "GET", null, tx);
            assertEquals("bytes=2-5", seenRange);
            assertFalse(s.isReady());
            assertEquals(4, s.getLength());
            assertEquals(10, s.getPosition());
            assertEquals("10", tx.get("http.filelen"));
            assertArrayEquals("2345".getBytes(), readAll(s, 4));
            s.close();
            // A second close must not throw.
            s.close();
        }
    }

    @Test
    public void noRangeReplyWithoutLengthIsReadWholeAndPostSendsBodyAndHeaders() throws Exception {
        HttpStream s = new HttpStream();
        Hashtable tx = new Hashtable();
        // With no-range set, no Range header is sent. The reply has no length, so the whole body
        // is read into the buffer and isReady turns true.
        tx.put("no-range", "true");
        s.open(base + "chunked", 0, 512, "GET", null, tx);
        assertNull(seenRange);
        assertTrue(s.isReady());
        assertEquals("0123456789", new String(s.getBuffer(), "UTF-8"));
        assertEquals(10, s.getLength());
        // The x-amz-request-id reply header is copied into the table as http.amzreqid.
        assertEquals("r1", tx.get("http.amzreqid"));
        s.close();

        tx = new Hashtable();
        // nhttpheaders gives how many httpheaderN entries to send. Each is split at its first
        // colon, so the value keeps the later colon: a:b.
        tx.put("nhttpheaders", "1");
        tx.put("httpheader1", "X-Test:a:b");
        s = new HttpStream();
        // A POST with length 0 sends no Range and carries the bytes as the request body.
        s.open(base + "chunked", 0, 0, "POST", "subject\nbody".getBytes("UTF-8"), tx);
        assertEquals("POST", seenMethod);
        assertNull(seenRange);
        assertEquals("a:b", seenHeader);
        assertEquals("subject\nbody", seenBody);
        s.close();
    }

    @Test
    public void errorStatusesThrowTransferExceptionNamingTheStatus() {
        for (String path : new String[] {"bad", "missing"}) {
            try {
                new HttpStream().open(base + path, 0, 0, "GET", null, new Hashtable());
                fail();
            } catch (Exception e) {
                assertTrue(e instanceof TransferException);
                // Status 400 or 404 becomes a TransferException whose message is HTTP followed by
                // the code.
                assertEquals(path.equals("bad") ? "HTTP 400" : "HTTP 404", e.getMessage());
            }
        }
        try {
            // Opening with PUT ends in an IOException.
            new HttpStream().open(base + "slice", 0, 0, "PUT", null, new Hashtable());
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof java.io.IOException);
        }
    }

    /**
     * The 60 s timeout ends the run if close fails to unblock the reader.
     */
    @Test(timeout = 60000)
    public void closeUnblocksAReadOnAnotherThread() throws Exception {
        final HttpStream s = new HttpStream();
        s.open(base + "stall", 0, 0, "GET", null, new Hashtable());
        // All ten sent bytes arrive; the other 90 of the declared 100 never come.
        assertEquals(10, readAll(s, 10).length);
        final Object[] outcome = new Object[1];
        Thread reader = new Thread(() -> {
            // Records either the read's count or the exception, whichever ends the read.
            try { outcome[0] = s.read(new byte[10], 0, 10); } catch (Exception e) { outcome[0] = e; }
        });
        reader.start();
        Thread.sleep(300);
        // After 300 ms the reader is still blocked in read.
        assertTrue(reader.isAlive());
        // Closing from this thread must end the other thread's read within 30 s.
        s.close();
        reader.join(30000);
        assertFalse(reader.isAlive());
    }
}
