/*
 * Holds a TextButton pressed through a blocking sleep and repaints before and after. An interrupt
 * ends the wait early but still releases the button.
 */
package unnamed;

/**
 * Flashes a button as pressed for 150 ms.
 */
final class PressFlashTask implements Runnable {
	private final TextButton button;

	PressFlashTask(TextButton button) {
		this.button = button;
	}

	public void run() {
		button.setPressed(true);
		button.requestRepaint();
		try {
			Thread.sleep(150);
		} catch (InterruptedException e) {
		}
		button.setPressed(false);
		button.requestRepaint();
	}
}
