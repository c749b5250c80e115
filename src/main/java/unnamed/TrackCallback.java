/*
 * Callback told when a track, given as a ParamMap, is ready.
 */
package unnamed;

public interface TrackCallback {
	void onTrackReady(ParamMap track);
}
