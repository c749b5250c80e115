/*
 * Runnable that releases the app's shared resources and then tells the MIDlet it has been
 * destroyed.
 */
package com.minezo.client;

final class CleanupTask implements Runnable {
    private final MinezoMIDlet8 midlet;

    CleanupTask(final MinezoMIDlet8 midlet) {
        this.midlet = midlet;
    }

    public final void run() {
        MinezoMIDlet8.releaseResources();
        midlet.notifyDestroyed();
    }
}
