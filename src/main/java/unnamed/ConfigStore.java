package unnamed;

/**
 * String attributes go in through setAttribute, and reset and commit act on them together.
 */
public interface ConfigStore {
	void setAttribute(String paramString1, String paramString2);

	void reset();

	void commit();
}
