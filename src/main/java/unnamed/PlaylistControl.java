/*
 * Interface for a track list that adds, removes, selects and advances tracks and notifies
 * TrackCallback objects.
 */
package unnamed;

public interface PlaylistControl extends Factory {
	void addTrack(ParamMap item);

	void clear();

	void removeTrack(ParamMap item);

	void stop();

	void advanceTrack();

	int getCount();

	void addTrackCallback(TrackCallback callback);

	void selectTrack(String name);

	ParamMap current();
}
