/*
 * Tests event batching in CommandHandler and EventHistory without a network. setUp starts the
 * headless emulator, wipes the record stores and registers the services the code looks up by name,
 * and a proxy transfer queue records each submitted request in sent. The first test follows events
 * through a ping, an acknowledgement body and HTTP errors; the second checks the valid-event
 * filter and the capacity limit.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class EventBatchTest {
    private final Vector<ParamMap> sent = new Vector<>();
    private EventHistory history;
    private CommandHandler handler;

    /**
     * Every interface call goes to body by method name; a null result for a primitive return type
     * would make the proxy throw NullPointerException.
     */
    private static <T> T stub(Class<T> type, java.util.function.BiFunction<String, Object[], Object> body) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, m, a) -> body.apply(m.getName(), a)));
    }

    @Before
    public void setUp() {
        Headless.start();
        Headless.clearRecordStores();
        ServiceRegistry r = ServiceRegistry.getInstance();
        r.register("PropertiesIntf", stub(ProfileInfo.class, (m, a) -> m.equals("getAppVersion") ? "1.0.0" : null));
        PersistentHash settings = new PersistentHash();
        settings.setNamespace("jigseehash");
        r.register("PersistHashIntf", settings);
        history = new EventHistory(50);
        history.setName("event-history");
        r.register("event-history", history);
        new DataStore().open();
        // The transfer queue: records what the handler submits.
        r.register("XqIntf.class.getName()", stub(PlaylistControl.class, (m, a) -> {
            if (m.equals("addTrack")) sent.add((ParamMap) a[0]);
            return null;
        }));
        handler = new CommandHandler(null, null);
        r.register("PingIntf", handler);
    }

    private static void reply(String text) throws Exception {
        FileStore mem = new DataStore().createMemoryStore();
        mem.createEmpty("mem://pingfile");
        mem.selectOutput("mem://pingfile");
        OutputStream out = mem.openOutput();
        out.write(text.getBytes());
        out.close();
    }

    @Test
    public void eventsArePingedAcknowledgedAndDiscardedOn400() throws Exception {
        Hashtable<String, String> data = new Hashtable<>();
        data.put("k", "v");
        // Both events enter history, but one ping is submitted, and it carries only the first
        // event as key=value.
        new UserSettings().send(3, data, true);
        handler.addEvent("e2", "event/app_error/error_type/net/appid/A1/");
        assertEquals(2, history.size());
        assertEquals(1, sent.size());
        ParamMap ping = sent.get(0);
        assertEquals("ping", ping.get("cmd"));
        String key = (String) history.keys().nextElement();
        assertEquals(key + "=event/user_event/event_type/3/k/v/appid/null/", new String((byte[]) ping.get("content")));

        // A reply naming the key removes that event and leaves e2 for the next ping body.
        reply(key + " unknown");
        handler.onEvent(5, ping, null);
        assertNull(history.get(key));
        assertEquals("e2=event/app_error/error_type/net/appid/A1/", history.getPingBody());

        // HTTP 500 keeps the remaining event; HTTP 400 discards it, leaving no ping body.
        handler.onEvent(7, ping, new TransferException("HTTP 500"));
        assertEquals(1, history.size());
        handler.onEvent(7, ping, new TransferException("HTTP 400"));
        assertEquals(0, history.size());
        assertNull(history.getPingBody());
    }

    @Test
    public void onlyValidEventsArePingedAndTheOldestDropsWhenFull() {
        // With capacity 2, putting c drops a, the oldest; b is not a valid event, so the body
        // holds only c.
        EventHistory h = new EventHistory(2);
        h.put("a", "event/creq/chanid/1/");
        h.put("b", "event/app_error/x/");
        h.put("c", "event/pplay/y/");
        h.setValidEvents("creq pplay");
        assertEquals("c=event/pplay/y/", h.getPingBody());
    }
}
