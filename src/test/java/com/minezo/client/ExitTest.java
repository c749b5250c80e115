/*
 * Checks that exitApp on an AppCore wired to a headless midlet destroys the midlet within five
 * seconds and stops a repeating timer started beforehand. The finally block resets the static stop
 * flag, clears the singleton and makes a fresh test midlet, so the state this test changed does
 * not carry into other tests.
 */
package com.minezo.client;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.AppCore;
import unnamed.BackgroundTasks;
import unnamed.DataStore;
import unnamed.Headless;
import unnamed.RetryScheduler;

public class ExitTest {

    /**
     * Writes a private AppCore field by reflection; a null target sets a static field.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field f = AppCore.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        MinezoMIDlet8 midlet = Headless.newMidlet(MinezoMIDlet8.class);
        AppCore core = new AppCore();
        set(null, "instance", core);
        set(core, "midlet", midlet);
        RetryScheduler ticker = new DataStore().createTimer();
        ticker.schedule(1000, 1000);
        Headless.destroyed = false;
        try {
            core.exitApp();
            assertTrue(Headless.waitFor(() -> Headless.destroyed, 5000));
            assertFalse(ticker.isRunning());
        } finally {
            BackgroundTasks.stopRequested = false;
            set(null, "instance", null);
            Headless.newMidlet(Headless.TestMidlet.class);
        }
    }
}
