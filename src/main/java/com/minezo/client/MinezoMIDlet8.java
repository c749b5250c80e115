/*
 * MIDlet entry point. The first startApp builds a config table and shows the start-up manager
 * screen. Once that manager's static startMainApp flag is true, startApp initializes AppCore and
 * pauseApp reaches pauseMainApp. Shutdown releases features through releaseResources and signals
 * BackgroundTasks to stop.
 */
package com.minezo.client;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import unnamed.AppCore;
import unnamed.BackgroundTasks;

public class MinezoMIDlet8 extends MIDlet {

    static Hashtable configHashTable = null;
    static boolean isStartInstanceRunning = false;

    /**
     * Each step checks getFeatures again. The first two steps swallow exceptions, so a failure
     * while stopping services still lets storage close and the features be released.
     */
    public static void releaseResources() {
        try {
            if (AppCore.getInstance().getFeatures() != null) {
                AppCore.getInstance().getFeatures().stopServices();
            }
        } catch (final Exception ex) {
        }

        try {
            if (AppCore.getInstance().getFeatures() != null) {
                AppCore.getInstance().getFeatures().closeStorage();
            }
        } catch (final Exception ex) {
        }
        if (AppCore.getInstance().getFeatures() != null) {
            AppCore.getInstance().getFeatures().release();
        }
    }

    @Override
    public void destroyApp(final boolean unconditional) {

        if (!unconditional) {

            // The stop flag is static and shared by every BackgroundTasks, so setting it reaches
            // tasks other than the fresh instance that stop() is called on.
            BackgroundTasks.stopRequested = true;

            final BackgroundTasks stopObj = new BackgroundTasks();
            stopObj.stop();

            // Release resources off the calling thread
            final CleanupTask cleanupTask = new CleanupTask(this);
            final Thread cleanupThread = new Thread(cleanupTask);
            cleanupThread.start();

        } else {
            // An unconditional destroy releases on the calling thread and then blocks it for two
            // seconds. It never calls notifyDestroyed; only CleanupTask does that.
            releaseResources();

            BackgroundTasks.stopRequested = true;

            final BackgroundTasks stopObj = new BackgroundTasks();
            stopObj.stop();

            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void pauseApp() {

        if (!VservManager.startMainApp) {
            return;
        }

        pauseMainApp();
    }

    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }

        // Stops a second startApp, made before the main app starts, from building another config
        // table and manager.
        if (isStartInstanceRunning) {
            return;
        }

        isStartInstanceRunning = true;
        configHashTable = new Hashtable();

        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("viewMandatory", "true");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
    }

    public void constructorMainApp() {
    }

    protected void pauseMainApp() {
    }

    protected void startMainApp() {
        AppCore.initialize(this);
    }
}
