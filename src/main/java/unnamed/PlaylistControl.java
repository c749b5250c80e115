package unnamed;

/**
 * Built through Factory. Readiness of a track is reported through TrackCallback listeners.
 */
public interface PlaylistControl extends Factory {
	void addTrack(ParamMap paramHashtable);

	void clear();

	void removeTrack(ParamMap paramHashtable);

	void stop();

	void advanceTrack();

	int getCount();

	void addTrackCallback(TrackCallback paramTrackCallback);

	void selectTrack(String paramString);

	ParamMap current();
}
