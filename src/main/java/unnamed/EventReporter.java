package unnamed;

/**
 * Pending events go in through addEvent; ping sends them once the interval has passed, and
 * pingNow at once.
 */
public interface EventReporter {
	void addEvent(String key, String path);

	void ping();

	void pingNow();
}
