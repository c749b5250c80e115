package unnamed;

import java.util.Hashtable;

/**
 * The "play this clip" flow that VideoInfo starts: file access is asked for when needed, a stored
 * position is offered for resuming, then the stream is opened.
 */
public final class PermissionCallback {
	private static PermissionCallback current = null;
	private ClipData clip;
	private ChannelPage list;
	private CanvasScreen parent;
	private int mode;
	private int offset;

	public PermissionCallback(ClipData clip, ChannelPage list, CanvasScreen parent, int mode) {
		this.clip = clip;
		this.list = list;
		this.parent = parent;
		this.mode = mode;
		current = this;
		PermissionScreen p = new PermissionScreen();
		if (p.permissionsGranted()) {
			proceed();
		} else {
			p.showPermissionScreen(this);
		}
	}

	public static PermissionCallback getCurrent() {
		return current;
	}

	public final void proceed() {
		int pos = CoreManager.getStreamStatus(this.clip);
		if (pos > 0) {
			new ResumePrompt(this.clip, pos, this).show();
		} else {
			setResult(0);
			finish();
		}
	}

	public final void setResult(int offset) {
		this.offset = offset;
	}

	/**
	 * Opens the stream; the stream manager then shows the player.
	 */
	public final void finish() {
		if (this.clip == null) {
			return;
		}
		AppCore.getInstance().getServerClient().openStream(this.clip, this.offset);
		CoreManager.currentStreamRequest();
	}

	public final void cancel() {
		this.clip = null;
	}

	public final void show() {
		if (this.parent != null) {
			this.parent.show();
		} else {
			AppCore.getInstance().selectHomeScreen().show();
		}
	}

	/**
	 * Geo check: with restriction on, a non-blank "geoallow" lists the only countries allowed,
	 * else "geoblock" lists those refused.
	 */
	public static boolean isAllowed(Hashtable clip) {
		if (!"true".equals(clip.get("georestrictionenabled"))) {
			return true;
		}
		String country = AppCore.getInstance().getDataLoader().getCountryCode();
		String allow = (String) clip.get("geoallow");
		if ((allow != null) && (allow.trim().length() > 0)) {
			return isListed(allow, country);
		}
		String block = (String) clip.get("geoblock");
		return (block == null) || !isListed(block, country);
	}

	private static boolean isListed(String list, String country) {
		if (country == null) {
			return false;
		}
		int start = 0;
		for (int i = 0; i <= list.length(); i++) {
			if ((i == list.length()) || (list.charAt(i) == ' ') || (list.charAt(i) == ',')) {
				if (list.substring(start, i).equalsIgnoreCase(country.trim())) {
					return true;
				}
				start = i + 1;
			}
		}
		return false;
	}
}
