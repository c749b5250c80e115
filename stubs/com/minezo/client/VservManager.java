package com.minezo.client;

import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the third-party ad SDK that shows an ad before the application starts. It shows no
 * ad: it marks the main application as started and hands control straight back to the MIDlet.
 */
public class VservManager {
	public static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((MinezoMIDlet8) this.midlet).startApp();
	}
}
