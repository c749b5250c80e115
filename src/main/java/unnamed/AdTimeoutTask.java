/*
 * Timer task that moves its AdScreen to the next state when its delay runs out.
 */
package unnamed;

import java.util.TimerTask;

final class AdTimeoutTask extends TimerTask {
	private AdScreen owner;

	public AdTimeoutTask(AdScreen adScreen) {
		owner = adScreen;
	}
	public final void run() {
		owner.setState(-1);
	}

}
