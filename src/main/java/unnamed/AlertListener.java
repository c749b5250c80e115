package unnamed;

/**
 * Told which key closed an AlertScreen: yes is the right key, no the left.
 */
public interface AlertListener {
	void onAlertYes(int alertId);

	void onAlertNo(int alertId);
}
