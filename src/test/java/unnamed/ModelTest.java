/*
 * Checks model objects. These are Action parsing of tel, sms, smsto, http, rtsp and market
 * strings, with its rounding and random helpers. Also covered are RequestQueue's duplicate
 * handling, callbacks and removal by identity, and SmsSender writing to the outbox file named by
 * the sms.outbox property.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ModelTest {
    @Test
    public void actionsParseIntoTypeTargetAndBody() {
        // Columns are action string, expected type, target and parameter. An sms query's body
        // value becomes the parameter, and empty input gives type -1.
        String[][] cases = {
            {"tel:12345", "0", "12345", null}, {"sms:555?body=hi there", "1", "555", "hi there"},
            {"smsto:777", "2", "777", null}, {"http://127.0.0.1/x?a=1", "3", "http://127.0.0.1/x?a=1", null},
            {"rtsp://h/v", "4", "rtsp://h/v", null}, {"market:app", "5", "market:app", null}, {"", "-1", null, null}};
        for (String[] c : cases) {
            Action a = new Action(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), a.getType());
            assertEquals(c[2], a.getTarget());
            assertEquals(c[3], a.getParameter());
        }
        assertEquals(-1, new Action(null).getType());
        // Halves round upward: 2.5 gives 3 and -2.5 gives -2.
        assertEquals(3, Action.round(2.5));
        assertEquals(-2, Action.round(-2.5));
        // All 200 draws fall in 0 to 2.
        for (int i = 0; i < 200; i++) {
            int r = Action.randomInt(3);
            assertTrue(r >= 0 && r < 3);
        }
    }

    @Test
    public void queueHandsEachRequestOutOnceToEveryCallbackAndRemovesByIdentity() {
        RequestQueue q = new RequestQueue();
        List<ParamMap> a = new ArrayList<>(), b = new ArrayList<>();
        q.addTrackCallback(a::add);
        q.addTrackCallback(b::add);
        ParamMap first = new ParamMap(), second = new ParamMap();
        q.addTrack(first);
        // Adding the same object twice keeps one entry, so the count is 2.
        q.addTrack(first);
        q.addTrack(second);
        assertEquals(2, q.getCount());
        // Three advances over two entries hand each entry, in order, once to both callbacks; the
        // third advance hands out nothing.
        q.advanceTrack();
        q.advanceTrack();
        q.advanceTrack();
        assertEquals(2, a.size());
        assertSame(first, a.get(0));
        assertSame(second, a.get(1));
        assertEquals(a, b);
        q.removeTrack(new ParamMap()); // equal but not the same: stays
        assertEquals(2, q.getCount());
        // Removing the current head makes second current, and clear leaves none.
        q.removeTrack(first);
        assertSame(second, q.current());
        q.clear();
        assertNull(q.current());
    }

    @Test
    public void smsIsSentThroughTheDeviceToTheOutbox() throws Exception {
        File outbox = File.createTempFile("outbox", ".txt");
        // The property is cleared in finally so later tests do not write to this file.
        System.setProperty("sms.outbox", outbox.getPath());
        try {
            new SmsSender((byte) 0, "5551234567", "Watch this").send();
        } finally {
            System.clearProperty("sms.outbox");
        }
        assertEquals("SMS to 5551234567: Watch this", new String(Files.readAllBytes(outbox.toPath()), "UTF-8").trim());
    }
}
