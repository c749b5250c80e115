package unnamed;

/**
 * Flashes a button as pressed for 150 ms.
 */
final class InputTask implements Runnable {
	private final TextButton button;

	InputTask(TextButton button) {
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
