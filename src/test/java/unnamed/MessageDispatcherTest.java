/*
 * Feeds stream event codes to a MessageDispatcher and checks the code its StateCallback receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageDispatcherTest {
    @Test
    public void streamCodesReachTheAppUnderItsOwnCodesAndProgressDropsTheRetryCount() {
        final int[] got = new int[1];
        MessageDispatcher d = new MessageDispatcher(new StateCallback() {
            public void onResult(Object result, int code) {
                got[0] = code;
            }
        });
        // Pairs of stream code and expected app code. Codes 1 to 3 pass through unchanged, while
        // 11, 8, 10 and 13 become 9, 6, 8 and 10.
        int[][] map = { { 1, 1 }, { 2, 2 }, { 3, 3 }, { 11, 9 }, { 8, 6 }, { 10, 8 }, { 13, 10 } };
        for (int i = 0; i < map.length; i++) {
            got[0] = -1;
            d.onEvent(map[i][0], null);
            assertEquals(map[i][1], got[0]);
        }
        ParamMap request = new ParamMap();
        request.put("core.retrycnt", new Integer(2));
        // Code 9, progress, reaches the app as 7 and removes core.retrycnt from the request.
        d.onEvent(9, request);
        assertEquals(7, got[0]);
        assertNull(request.get("core.retrycnt"));
    }
}
