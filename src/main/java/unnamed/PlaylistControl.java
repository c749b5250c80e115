package unnamed;

/**
 * Built through Factory. Readiness of a track is reported through TrackCallback listeners.
 */
public interface PlaylistControl extends Factory {
	void addTrack(ParamMap paramHashtable);

	void clearTracks();

	void removeTrack(ParamMap paramHashtable);

	void shuffle();

	void advanceTrack();

	int trackCount();

	void addTrackCallback(TrackCallback paramTrackCallback);

	void selectTrack(String paramString);

	ParamMap currentTrack();
}
