/*
 * Stand-in for the device's JSR-135 Manager on the emulator and test classpath (never packaged for
 * a phone). It shadows MicroEmulator's Manager, which plays no video: video types get a
 * StandInPlayer, the host's audio types get the host's players through the same calls
 * MicroEmulator's Manager makes, and tones go to the host's tone generator.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final String[] CONTENT_TYPES = { "audio/x-wav", "audio/basic",
			"audio/mpeg", "audio/midi", "video/3gpp", "video/mp4" };

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		String[] types = new String[CONTENT_TYPES.length];
		System.arraycopy(CONTENT_TYPES, 0, types, 0, types.length);
		return types;
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	/**
	 * Locators are not played directly, so callers read the file and pass its stream.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		throw new MediaException("Cannot create a player for " + locator);
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException,
			MediaException {
		if (type != null && type.startsWith("video/")) {
			return new StandInPlayer(stream, type);
		}
		if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		throw new MediaException("Unsupported content type " + type);
	}

	public static synchronized void playTone(int note, int duration, int volume)
			throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
